/*
 * Stores a tree's XML text as a JPA entity and keeps a list of per-definition reference rows in
 * step with that text. Unless isLoading() is true, setXml scans new XML for task tags that carry a
 * definition_id. It counts each id's occurrences and swaps in a fresh reference list sorted by id.
 * setReferences refills a Hibernate-managed list in place and points each child back at this
 * entity.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

@Entity(name="tree_xmls")
@Table(name="tree_xmls")
public class TreeXml extends BaseModel {
  public static final Field CREATED_AT = new Field(TreeXml.class, "Created At", Date.class);
  public static final Field CREATED_BY = new Field(TreeXml.class, "Created By");
  public static final Field ID = new Field(TreeXml.class, "Id", Long.class);
  public static final Field UPDATED_AT = new Field(TreeXml.class, "Updated At", Date.class);
  public static final Field UPDATED_BY = new Field(TreeXml.class, "Updated By");
  public static final Field XML = new Field(TreeXml.class, "Xml");

  private Long id;

  /**
   * Constructs an empty TreeXml
   */
  public TreeXml() {
  }

  /**
   * Constructs a TreeXml with the specified xml value
   */
  public TreeXml(String xml) {
    // Goes through setXml, so constructing with XML also builds the reference list.
    setXml(xml);
  }


  @Override
  @Id
  @SequenceGenerator(name = "tree_xmls_id_seq", sequenceName = "tree_xmls_id_seq")
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "tree_xmls_id_seq")
  @Column(name = "id")
  public Long getId() {
    return this.id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }


  // Property: xml
  private String xml;

  @Column(name = "xml")
  @Lob
  public String getXml() {
    return this.xml;
  }

  public void setXml(String xml) {
    // The comparison is null-safe, so setting the same text again, or null over null, leaves the
    // references untouched.
    if(!StringUtils.equals(this.xml, xml)) {
      if(!isLoading()) {
          // TreeMap keeps ids sorted; for example, tasks with ids "b", "a" and "b" give reference
          // a one increment and reference b two increments, in the order a then b.
          Map<String, TreeXmlReference> treeXmlReferencesMap = new TreeMap<String, TreeXmlReference>();
          // Matches an opening tag whose name starts with "task" and whose definition_id is in
          // single or double quotes; group 1 takes only word characters, so a tag with an id like
          // "a-b" does not match and gets no reference.
          String regex = "<task[^>]*definition_id=[\"'](\\w*)[\"'][^>]*>";

          Pattern pattern = Pattern.compile(regex);
          Matcher matcher = pattern.matcher(xml);
          while(matcher.find()) {
              // The definition ID is always group 1
              String definitionId = matcher.group(1);
              // If map doesn't have this entry then add it
              if(treeXmlReferencesMap.get(definitionId) == null) {
                  TreeXmlReference reference = new TreeXmlReference();
                  reference.setDefinitionId(definitionId);
                  treeXmlReferencesMap.put(definitionId , reference);
              }

              // Increment the counter for this id
              treeXmlReferencesMap.get(definitionId).increment();
          }

          // Replace the references list with the new one just created
          setReferences(new ArrayList(treeXmlReferencesMap.values()));
      }
      this.xml = xml;
    }
  }

  // Property: Tree
  Tree tree;

  /**
   * Tree owns this relation through its treeXml property, and only refresh cascades from this
   * side.
   */
  @OneToOne(targetEntity=Tree.class, mappedBy="treeXml", cascade={CascadeType.REFRESH}, fetch=FetchType.EAGER)
  public Tree getTree() {
    return tree;
  }

  public void setTree(Tree tree) {
    this.tree = tree;
  }

  // Property: references
  List<TreeXmlReference> treeXmlReferences = new ArrayList<TreeXmlReference>(0);

  /**
   * All operations cascade, and references removed from the list are deleted as orphans; the list
   * loads lazily in definition_id order.
   */
  @OneToMany(targetEntity=TreeXmlReference.class, mappedBy="treeXml", cascade={CascadeType.ALL}, fetch=FetchType.LAZY,
          orphanRemoval=true)
  @OrderBy("definition_id asc")
  public List<TreeXmlReference> getReferences() {
    return treeXmlReferences;
  }

  public void setReferences(TreeXmlReference... treeXmlReferences) {
    // Copies into an ArrayList because Arrays.asList is fixed size, and the list may later be
    // cleared or grown.
    setReferences(new ArrayList<TreeXmlReference>(Arrays.asList(treeXmlReferences)));
  }

  public void setReferences(List<TreeXmlReference> treeXmlReferences) {
    // Set the list
    if(treeXmlReferences != this.treeXmlReferences) {
      // A managed collection is refilled in place rather than replaced, so the persistence layer
      // keeps tracking the same instance.
      if(isHibernateCollection(this.treeXmlReferences)) {
        this.treeXmlReferences.clear();
        this.treeXmlReferences.addAll(treeXmlReferences);
      } else {
        this.treeXmlReferences = treeXmlReferences;
      }
    }
    // Set the parent on the children
    if(isNonHibernateCollection(treeXmlReferences)) {
      for(TreeXmlReference treesXmlReference : treeXmlReferences) {
        treesXmlReference.setTreeXml(this);
      }
    }
  }
}
