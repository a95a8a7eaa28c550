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
 * TaskHandlerProperty is a model class representing a name/value pair associated
 * with a TaskHandler (for example the credentials a handler uses). Sensitive
 * values are stored encrypted.
 */
@Entity(name = "task_handler_properties")
@Table(name = "task_handler_properties", uniqueConstraints = @UniqueConstraint(columnNames={"task_handler_id","name"}, name="uk_thp_thname"))
public class TaskHandlerProperty extends BaseModel {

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
    public static final Field CREATED_AT  = new Field(TaskHandlerProperty.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(TaskHandlerProperty.class, "Created By");
    public static final Field ID          = new Field(TaskHandlerProperty.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(TaskHandlerProperty.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(TaskHandlerProperty.class, "Updated By");

    // Model specific field constants
    public static final Field DESCRIPTION = new Field(TaskHandlerProperty.class, "Description");
    public static final Field IS_REQUIRED = new Field(TaskHandlerProperty.class, "Required", "isRequired", Boolean.class);
    public static final Field NAME = new Field(TaskHandlerProperty.class, "Name");
    public static final Field TYPE = new Field(TaskHandlerProperty.class, "Type");
    public static final Field VALUE = new Field(TaskHandlerProperty.class, "Value");

    // Association field constants
    public static final Field TASK_HANDLER_ID = new Field(TaskHandlerProperty.class, "Task Handler Id", "taskHandler.id", Long.class);


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Construct an empty TaskHandlerProperty
     */
    public TaskHandlerProperty() {}

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "task_handler_properties_id_seq", sequenceName = "task_handler_properties_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "task_handler_properties_id_seq")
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
        // The mapping annotations sit on the getters, so this is the value persisted: a null
        // stored by setIsRequired is read and written as false.
        return this.isRequired != null && this.isRequired;
    }

    public void setIsRequired(Boolean required) {
        this.isRequired = required;
    }

    // Unique per task handler through the uk_thp_thname constraint on (task_handler_id, name);
    // between 1 and 128 characters and not blank.
    @NotBlank
    @Size(min=1,max=128)
    private String name;

    @Column(name = "name", nullable = false)
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = defaultSetter(name);
    }

    // New properties are Plaintext. Changing the type does not touch the stored value; re-encoding
    // it is left to the caller through the setValue overloads.
    @AllowedValues(value = {Type.ENCRYPTED, Type.PLAINTEXT})
    private String type = Type.PLAINTEXT;

    // Holds ciphertext when the type is Encrypted and the plaintext otherwise; no setter checks
    // the type, so the caller picks the matching overload.
    private String value;

    @NotNull
    TaskHandler taskHandler;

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
     * Decrypts the value stored in this TaskHandlerProperty and returns it.
     *
     * @param encrypter An encrypter for decrypting encrypted property values
     * @return The plaintext value stored in this TaskHandlerProperty
     */
    public String getValue(StringEncrypter encrypter) {
        // Decrypts whatever is stored without checking isEncrypted(), so the caller decides when
        // the value is ciphertext.
        return encrypter.decrypt(getValue());
    }

    public void setValue(String value) {
        this.value = defaultSetter(value);
    }

    /**
     * Encrypts and stores the plaintextValue provided in the TaskHandlerProperty's
     * value attribute.
     *
     * @param plaintextValue The plaintext value to be encrypted and stored
     * @param encrypter An encrypter for encrypting plaintext entered property values
     */
    public void setValue(String plaintextValue, StringEncrypter encrypter) {
        // Stores the encrypter's output directly, without passing it through defaultSetter as the
        // one-argument setter does.
        this.value = encrypter.encrypt(plaintextValue);
    }

    /**
     * Stores a value, either encrypting the given plaintext or, when decrypt
     * is true, decrypting the given encrypted value and storing the plaintext
     * (used when a property changes from Encrypted to Plaintext).
     *
     * @param value The plaintext value, or the encrypted value when decrypt is true
     * @param encrypter The encrypter of the property values
     * @param decrypt Whether the given value is encrypted and must be stored decrypted
     */
    public void setValue(String value, StringEncrypter encrypter, boolean decrypt) {
        // The type is not changed here; the caller sets it alongside.
        if (decrypt) {
            this.value = encrypter.decrypt(value);
        }
        else {
            setValue(value, encrypter);
        }
    }

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="task_handler_id", nullable=false)
    public TaskHandler getTaskHandler() {
        return this.taskHandler;
    }

    public void setTaskHandler(TaskHandler taskHandler) {
        // Adds this property to the handler's properties list before setting the back reference,
        // so both sides of the association agree before saving. A null handler only clears this
        // side.
        if (taskHandler != null) addToParent(taskHandler.properties, this);
        this.taskHandler = taskHandler;
    }

    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Returns whether this TaskHandlerProperty is marked as encrypted.
     */
    @Transient
    public boolean isEncrypted() {
        // Constant first so a null type gives false; the match is case sensitive.
        return Type.ENCRYPTED.equals(this.getType());
    }

}
