package com.norlelio.task.models;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * SourceRootProperty is a model class representing a name/value pair associated
 * with a SourceRoot.  SourceRootProperties are used by handlers to
 * define source specific details.
 */
@Entity(name = "source_root_properties")
@Table(name = "source_root_properties", uniqueConstraints = @UniqueConstraint(columnNames={"source_root_id","name"}, name="uk_srp_srname"))
public class SourceRootProperty extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE STRUCTURE
     *-------------------------------------------------------------------------------------------*/
    
    public static class Type {
        public static final String ENCRYPTED = "Encrypted";
        public static final String PLAINTEXT = "Plaintext";
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ENCRYPTED);
                add(PLAINTEXT);
            }};
        }
    }

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/
    // Meta field constants
    public static final Field CREATED_AT  = new Field(SourceRootProperty.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(SourceRootProperty.class, "Created By");
    public static final Field ID          = new Field(SourceRootProperty.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(SourceRootProperty.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(SourceRootProperty.class, "Updated By");
     
    // Model specific field constants
    public static final Field DESCRIPTION = new Field(SourceRootProperty.class, "Description");
    public static final Field IS_REQUIRED = new Field(SourceRootProperty.class, "Required", "isRequired", Boolean.class);
    public static final Field NAME = new Field(SourceRootProperty.class, "Name");
    public static final Field TYPE = new Field(SourceRootProperty.class, "Type");
    public static final Field VALUE = new Field(SourceRootProperty.class, "Value");
    
    // Association field constants
    public static final Field SOURCE_ROOT_ID = new Field(SourceRootProperty.class, "Source Root Id", "sourceRoot.id", Long.class);
    public static final Field SOURCE_ROOT_NAME = new Field(SourceRootProperty.class, "Source Root Name", "sourceRoot.name");
    

    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Construct an empty SourceRootProperty
     */
    public SourceRootProperty() {}
    
    /**
     * Construct a SourceRootProperty
     */
    public SourceRootProperty(SourceRoot sourceRoot, String name, String value, String type, boolean isRequired, 
            StringEncrypter encrypter) {
        // The value is written before the type, so the encrypted branch tests the type argument
        // rather than isEncrypted(). The encrypter is used only on that branch and may be null for
        // a plaintext property.
        this.setSourceRoot(sourceRoot);
    	this.setName(name);
        if (Type.ENCRYPTED.equals(type)) {
            this.setValue(value, encrypter);
        }
        else { 
            this.setValue(value) ;
        }
    	this.setType(type);
        this.setIsRequired(isRequired);
    }

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;
    
    // Mapping annotations sit on the getters, so the persistence provider uses property access.
    // Field annotations such as @NotNull and @Size only drive validation.
    @Override
    @Id
    @SequenceGenerator(name = "source_root_properties_id_seq", sequenceName = "source_root_properties_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "source_root_properties_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }
    
    @Override
    public void setId(Long id) { this.id = id; }

    @Size(max=2000)
    private String description;
    
    @Column(name = "description")
    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = defaultSetter(description);
    }
    
    @NotNull
    private Boolean isRequired = false;
    
    @Column(name = "is_required")
    public Boolean getIsRequired() {
        // A null flag reads as false, so callers never see null.
        return this.isRequired != null && this.isRequired;
    }
    
    public void setIsRequired(Boolean required) {
        this.isRequired = required;
    }
    
    @NotBlank
    @Size(min=1,max=128)
    private String name;
    
    // Names are unique within a source root through uk_srp_srname.
    @Column(name = "name", nullable = false)
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = defaultSetter(name);
    }
    
    @AllowedValues(value = {Type.ENCRYPTED, Type.PLAINTEXT})
    private String type = Type.PLAINTEXT;
    
    private String value;
    
    @NotNull
    SourceRoot sourceRoot;
    
	@Column(name = "type_column")
    public String getType() {
        return this.type;
    }
    
    public void setType(String type) {
        this.type = defaultSetter(type);
    }
    
    @Column(name="value_column")
    @Lob
    public String getValue() {
        return this.value;
    }
    
    /**
     * Decrypts the value stored in this SourceRootProperty and returns it.
     * 
     * @param encrypter An encrypter for decrypting encrypted property values 
     * @return The plaintext value stored in this SourceRootProperty
     */
    public String getValue(StringEncrypter encrypter) {
        // Decrypts without checking the type, so the stored value must be ciphertext from a
        // matching encrypter. Check isEncrypted() first.
        return encrypter.decrypt(getValue());
    }
   
    public void setValue(String value) {
        this.value = defaultSetter(value);
    }
    
    /**
     * Encrypts and stores the plaintextValue provided in the SourceRootProperty's
     * value attribute. Will also store the plaintextValue for later use.
     * 
     * @param plaintextValue The plaintext value to be encrypted and stored 
     * @param encrypter An encrypter for encrypting plaintext entered property values 
     */
    public void setValue(String plaintextValue, StringEncrypter encrypter) {
        // Keeping the plaintext lets getPlaintextValue answer without decrypting. A null input is
        // kept as an empty string, so that call returns "" rather than throwing.
        this.value = encrypter.encrypt(plaintextValue);
        this.plaintextValue = plaintextValue == null ? "" : plaintextValue; 
    }
    
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="source_root_id", nullable=false)
    public SourceRoot getSourceRoot() {
        return this.sourceRoot;
    }
    
    public void setSourceRoot(SourceRoot sourceRoot) {
        // The property joins the new parent's properties before the back-reference is set. A null
        // parent skips that step.
        if (sourceRoot != null) addToParent(sourceRoot.properties, this);
        this.sourceRoot = sourceRoot;
    }
    
    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/
    
    /**
     * Returns whether this SourceRootProperty is marked as encrypted.
     */
	@Transient
    public boolean isEncrypted() {
    	return Type.ENCRYPTED.equals(this.getType());
    }
    
    // This field is not persisted, because no mapped getter exposes it and getPlaintextValue is
    // @Transient. An instance loaded from storage has null here until setValue(String,
    // StringEncrypter) runs.
    private String plaintextValue;
	
    /**
     * If the SourceRootProperty is encrypted, this will return the plaintext value
     * provided by the API user when the SourceRootProperty was created or updated.
     * If the SourceRootProperty is not encrypted and this method is called, it should
     * be noted that the value returned is the same as the value returned by getValue().
     * 
     * @return The plaintext value of this SourceRootProperty.
     * @throws IllegalStateException If this SourceRootProperty is encrypted and was 
     * loaded via the default persistence system
     */
	@Transient
    public String getPlaintextValue() throws IllegalStateException {
        // A plaintext property returns the stored value. An encrypted one returns only the
        // plaintext this instance was given, and throws when it was loaded without one.
        if (!isEncrypted()) {
            return value;
        }
        else if (plaintextValue != null) {
            return plaintextValue;
        }
        else {
            throw new IllegalStateException("Plaintext value is not available.");
        }
    }

    
}
