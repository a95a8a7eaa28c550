package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

/**
 * User is a model class representing a user stored in the database, with the
 * groups it is a member of. Only a salted SHA-256 hash of the password is
 * stored; a user without a password cannot log in with one.
 */
@Entity(name = "users")
@Table(name = "users", uniqueConstraints = @UniqueConstraint(columnNames={"login_id"}, name="uk_user_loginid"))
public class User extends BaseModel {

    // One generator is shared by every instance, and it is used only to draw password salts.
    private static final SecureRandom RANDOM = new SecureRandom();
    // The salt is hex, so it never contains "$". The first "$" in a stored value therefore always
    // ends the salt.
    private static final String HASH_SEPARATOR = "$";

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(User.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(User.class, "Created By");
    public static final Field ID          = new Field(User.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(User.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(User.class, "Updated By");

    // Model specific field constants
    public static final Field LOGIN_ID = new Field(User.class, "Login Id");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public User() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "users_id_seq", sequenceName = "users_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "users_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    @NotBlank
    @Size(min=1,max=128)
    private String loginId;

    @Column(name = "login_id", nullable = false)
    public String getLoginId() {
        return this.loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = defaultSetter(loginId);
    }

    @Size(max=255)
    private String passwordHash;

    /**
     * @return The salt and the SHA-256 hash of the password ("salt$hash"), or
     * null when the user has no password.
     */
    @Column(name = "password_hash")
    public String getPasswordHash() {
        return this.passwordHash;
    }

    // Stores the value exactly as given, without hashing. Only setPassword hashes a plaintext
    // password.
    protected void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    /**
     * Stores a salted hash of the given plaintext password. A blank password
     * removes the password.
     */
    public void setPassword(String password) {
        // Only null or "" clears the password. A whitespace-only password is salted and hashed
        // like any other.
        if (StringUtils.isEmpty(password)) {
            this.passwordHash = null;
        } else {
            // 16 random bytes give a 32-character hex salt. The stored value is 32 + 1 + 64 = 97
            // characters, within @Size(max=255).
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            String saltHex = Hex.encodeHexString(salt);
            // A new salt is drawn on every call, so setting the same password twice stores
            // different values.
            this.passwordHash = saltHex + HASH_SEPARATOR + hash(saltHex, password);
        }
    }

    // Group.users maps the same join table, so the groups set on either side are stored.
    List<Group> groups = new ArrayList<Group>(0);

    // This side owns the users_groups join table. @OrderBy sorts the loaded list by group name,
    // not by insertion order.
    @ManyToMany
    @JoinTable(
        name = "users_groups",
        joinColumns = {@JoinColumn(name = "user_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "group_id", referencedColumnName = "id")}
    )
    @OrderBy("name asc")
    public List<Group> getGroups() {
        return this.groups;
    }

    // Replaces the list reference itself, rather than copying the elements into the current list.
    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }


    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    /**
     * @return Whether the given plaintext password is the password of this user.
     * Always false when the user has no password.
     */
    public boolean checkPassword(String password) {
        if (this.passwordHash == null || password == null) {
            return false;
        }
        // With no "$" in the stored value, the salt is the whole string and the expected hash is
        // "". The comparison then fails.
        String saltHex = StringUtils.substringBefore(this.passwordHash, HASH_SEPARATOR);
        String expected = StringUtils.substringAfter(this.passwordHash, HASH_SEPARATOR);
        // Compares every byte, so the time taken does not depend on where the two hashes first
        // differ.
        return MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.UTF_8),
            hash(saltHex, password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String saltHex, String password) {
        // SHA-256 of the hex salt text followed by the password, as 64 hex characters. Changing
        // this input makes every stored hash fail to match.
        return DigestUtils.sha256Hex(saltHex + password);
    }

}
