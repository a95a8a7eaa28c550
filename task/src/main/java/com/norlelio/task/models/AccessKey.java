package com.norlelio.task.models;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * AccessKey is an identifier/secret pair that authenticates API calls (as the
 * user name and password of a Basic Authorization header) on behalf of the
 * identity that created it. The secret is stored encrypted.
 */
@Entity(name = "access_keys")
@Table(name = "access_keys", uniqueConstraints = @UniqueConstraint(columnNames={"identifier"}, name="uk_ak_identifier"))
public class AccessKey extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/
    // Meta field constants
    public static final Field CREATED_AT  = new Field(AccessKey.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(AccessKey.class, "Created By");
    public static final Field ID          = new Field(AccessKey.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(AccessKey.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(AccessKey.class, "Updated By");

    // Model specific field constants
    public static final Field DESCRIPTION = new Field(AccessKey.class, "Description");
    public static final Field IDENTIFIER  = new Field(AccessKey.class, "Identifier");

    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Construct an empty AccessKey
     */
    public AccessKey() {}

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "access_keys_id_seq", sequenceName = "access_keys_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "access_keys_id_seq")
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

    @NotBlank
    @Size(min=1,max=128)
    private String identifier;

    // Identifiers are unique across all keys (uk_ak_identifier), so saving a second key with an
    // existing identifier fails at the database.
    @Column(name = "identifier", nullable = false)
    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = defaultSetter(identifier);
    }

    // Validation runs on the stored, encrypted form, so it only checks that some value was set,
    // not what the plaintext is.
    @NotBlank
    private String secret;

    /**
     * @return The secret as it is stored (encrypted).
     */
    @Column(name = "secret", nullable = false)
    @Lob
    public String getSecret() {
        // This getter is the mapped property; the overload below takes an argument and so is not
        // treated as one.
        return this.secret;
    }

    /**
     * Decrypts the secret stored in this AccessKey and returns it.
     *
     * @param encrypter An encrypter for decrypting the stored secret
     * @return The plaintext secret
     */
    public String getSecret(StringEncrypter encrypter) {
        // Only values written by an encrypter with the same key can be decrypted, so a secret set
        // through setSecret(String) must already be in that encrypted form.
        return encrypter.decrypt(getSecret());
    }

    // Stores the value as given, without encrypting it; this is the path for values already
    // encrypted, such as those read back from the column.
    public void setSecret(String secret) {
        this.secret = defaultSetter(secret);
    }

    /**
     * Encrypts the plaintext secret and stores it.
     *
     * @param plaintextSecret The plaintext secret to be encrypted and stored
     * @param encrypter An encrypter for encrypting the secret
     */
    public void setSecret(String plaintextSecret, StringEncrypter encrypter) {
        // The encrypted result is stored directly, without passing through defaultSetter as the
        // other setters do.
        this.secret = encrypter.encrypt(plaintextSecret);
    }
}
