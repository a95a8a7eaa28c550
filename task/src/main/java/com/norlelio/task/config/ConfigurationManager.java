/*
 * Keeps the current Configuration and the Hibernate session factory in two volatile fields.
 * initialize() must run before anything else, and openDatabase() needs its configuration. Each
 * update method builds a ConfigurablePropertyMap from the definitions, sets the current values and
 * then the given ones over them, and validates the result. It then writes the file through a
 * temporary file and an atomic move, and reload() reads every file back into a new Configuration.
 * The public methods that change state are synchronized on the class. Readers go through
 * getConfiguration() without the lock and see whichever complete instance was last published.
 */
package com.norlelio.task.config;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.ConfigurationValidationException;
import com.norlelio.task.adapters.TaskAdapter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * Loads and saves the configuration files of the data directory (system property "task.data.dir", default
 * "data" under the working directory) and holds the current {@link Configuration}.
 *
 * The files live in the data directory's config folder; the first start writes them with their defaults and
 * generates encryption.key. Sensitive values are stored encrypted with that key and kept plaintext in memory.
 */
public final class ConfigurationManager {
    private static final Logger LOGGER = LogManager.getLogger(ConfigurationManager.class);

    /**
     * Name of the only application property defined here; updateApplicationProperties requires a
     * non-negative integer for it.
     */
    public static final String SESSION_TIMEOUT = "Session Timeout";

    private static final String APPLICATION_FILE = "application.properties";
    private static final String ENGINE_FILE = "engine.properties";
    private static final String SERVER_FILE = "server.properties";
    private static final String DATABASE_FILE = "database.properties";
    private static final String AUTHENTICATOR_FILE = "authenticator.properties";
    private static final String IDENTITY_STORE_FILE = "identity_store.properties";
    private static final String KEY_FILE = "encryption.key";
    /**
     * Class name that means no identity store: buildModuleProperties gives an empty map for it,
     * and validateServerProperties skips the class check for it.
     */
    private static final String NONE = "None";

    /**
     * Volatile, so a reader without the lock sees the latest fully built instance; it is only ever
     * replaced, never changed in place.
     */
    private static volatile Configuration configuration;
    /**
     * Configuration.getSystemTaskAdapter and getTaskAdapter compare their adapter's factory with
     * this one, so a new factory makes each thread build a fresh adapter.
     */
    private static volatile SessionFactory sessionFactory;

    private ConfigurationManager() {}

    /** Loads the configuration of the data directory, writing the default files on the first start. */
    public static synchronized void initialize() {
        // Example: with no "task.data.dir" and a working directory of /srv/app, this is
        // /srv/app/data; normalize() drops any "." or ".." segments.
        Path dataDirectory = Paths.get(System.getProperty("task.data.dir", "data")).toAbsolutePath().normalize();
        try {
            Files.createDirectories(dataDirectory.resolve("config"));
            Files.createDirectories(dataDirectory.resolve("work"));
            Path keyFile = dataDirectory.resolve("config").resolve(KEY_FILE);
            // A key is generated only when none exists, because an existing key is what the stored
            // encrypted values need to be read.
            if (!Files.exists(keyFile)) {
                writeKey(keyFile, StringEncrypter.generateKey());
                LOGGER.info("Generated the encryption key " + keyFile);
            }
            // trim() removes the newline that writeKey appends after the key.
            StringEncrypter encrypter = new StringEncrypter(Files.readString(keyFile, StandardCharsets.UTF_8).trim());
            // Loading comes after the key because sensitive values are decrypted with it while the
            // files are read.
            configuration = load(dataDirectory, encrypter);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to initialize the configuration in " + dataDirectory, e);
        }
        LOGGER.info("Loaded the configuration of the data directory " + dataDirectory);
    }

    /** The current configuration. */
    public static Configuration getConfiguration() {
        // Reads the volatile field once, so the null check and the returned value concern the same
        // instance.
        Configuration current = configuration;
        if (current == null) {
            throw new IllegalStateException("The configuration has not been initialized.");
        }
        return current;
    }

    /** Opens the database named by the database properties; Hibernate creates or updates its schema. */
    public static synchronized void openDatabase() {
        // Uses the database properties of the current configuration, so initialize() must have run
        // first.
        sessionFactory = TaskAdapter.buildSessionFactory(getConfiguration().getDatabaseProperties());
        LOGGER.info("Opened the database " + getConfiguration().getDatabaseProperties().get("Url"));
    }

    /** Closes the database opened by openDatabase(). */
    public static synchronized void closeDatabase() {
        if (sessionFactory != null) sessionFactory.close();
        // Cleared after closing, so getSessionFactory() then fails fast and
        // updateDatabaseProperties knows not to reopen.
        sessionFactory = null;
    }

    /** The session factory of the open database. */
    public static SessionFactory getSessionFactory() {
        SessionFactory current = sessionFactory;
        if (current == null) {
            throw new IllegalStateException("The database has not been opened.");
        }
        return current;
    }

    /**
     * Saves the application properties ("Session Timeout", in minutes: a non-negative integer).
     * A null map changes nothing; invalid values throw an IllegalArgumentException naming them.
     */
    public static synchronized void updateApplicationProperties(Identity identity, Map<String,String> values) {
        if (values == null) {
            // A null map returns before anything is written, reloaded or logged.
            return;
        }
        Configuration current = getConfiguration();
        // Later values win: for example, with a stored timeout of 45 and an empty values map, the
        // saved timeout stays 45, and only given names change.
        ConfigurablePropertyMap properties = applicationProperties(current.getEncrypter())
            .setValues(current.getApplicationProperties()).setValues(values);
        List<String> violations = properties.validate();
        // Example: "-5" or "abc" adds "Session Timeout must be a non-negative integer."; a blank
        // value is left to validate().
        checkInteger(properties, SESSION_TIMEOUT, 0, violations);
        if (!violations.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(violations, ", "));
        }
        // The file is written before reload() because reload() reads every value back from disk,
        // which keeps memory and files in step.
        write(APPLICATION_FILE, properties);
        reload("application", identity);
    }

    /** Validates and saves the engine properties; a null map changes nothing. */
    public static synchronized void updateEngineProperties(Identity identity, Map<String,String> values)
            throws ConfigurationValidationException {
        if (values == null) {
            return;
        }
        Configuration current = getConfiguration();
        ConfigurablePropertyMap properties = ConfigurablePropertyManager
            .buildConfigurablePropertyMap(EngineProperties.class, current.getEncrypter())
            .setValues(current.getEngineProperties()).setValues(values);
        List<String> violations = properties.validate();
        // Sleep delay may be 0, but at least one thread is required.
        checkInteger(properties, EngineProperties.SLEEP_DELAY, 0, violations);
        checkInteger(properties, EngineProperties.MAX_THREADS, 1, violations);
        if (!violations.isEmpty()) {
            throw new ConfigurationValidationException(violations);
        }
        write(ENGINE_FILE, properties);
        reload("engine", identity);
    }

    /** Validates and saves the server properties; a null map changes nothing. */
    public static synchronized void updateServerProperties(Identity identity, Map<String,String> values)
            throws ConfigurationValidationException {
        if (values == null) {
            return;
        }
        // Starts from the current server properties, so only the given names change.
        ConfigurablePropertyMap properties = serverProperties(values);
        // Covers required values and checks that the named authenticator and identity store
        // classes exist and have the right type.
        List<String> violations = validateServerProperties(properties);
        if (!violations.isEmpty()) {
            throw new ConfigurationValidationException(violations);
        }
        write(SERVER_FILE, properties);
        reload("server", identity);
    }

    /**
     * Saves the authenticator and identity store classes (server properties) and their properties. A null map
     * changes nothing, except that a changed class starts from its own defaults. Invalid values throw an
     * IllegalArgumentException naming them.
     */
    public static synchronized void updateAuthenticationProperties(Identity identity, Map<String,String> server,
            Map<String,String> authenticator, Map<String,String> identityStore) {
        // Server values are checked first, since the class names they carry decide which property
        // definitions the module maps get.
        Configuration current = getConfiguration();
        ConfigurablePropertyMap serverProperties = serverProperties(server);
        List<String> violations = validateServerProperties(serverProperties);
        if (!violations.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(violations, ", "));
        }
        // moduleProperties keeps the current values only when the class name is unchanged; a new
        // class starts from its defaults and then takes the given map.
        ConfigurablePropertyMap authenticatorProperties = moduleProperties(current, serverProperties,
            ServerProperties.AUTHENTICATOR, current.getAuthenticatorProperties()).setValues(authenticator);
        ConfigurablePropertyMap identityStoreProperties = moduleProperties(current, serverProperties,
            ServerProperties.IDENTITY_STORE, current.getIdentityStoreProperties()).setValues(identityStore);
        // The list is empty at this point, so the combined message names only module property
        // violations.
        violations.addAll(authenticatorProperties.validate());
        violations.addAll(identityStoreProperties.validate());
        if (!violations.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(violations, ", "));
        }
        // Each file is replaced atomically on its own, and the three are written one after another
        // before a single reload.
        write(SERVER_FILE, serverProperties);
        write(AUTHENTICATOR_FILE, authenticatorProperties);
        write(IDENTITY_STORE_FILE, identityStoreProperties);
        reload("authentication", identity);
    }

    /**
     * Validates and saves the database properties (Url, Driver, Username, Password); a null map changes nothing.
     * An open database is reopened with them; when that fails, the previous properties are restored and
     * reopened. Invalid values, or a database that cannot be opened, throw an IllegalArgumentException.
     */
    public static synchronized void updateDatabaseProperties(Identity identity, Map<String,String> values) {
        if (values == null) {
            return;
        }
        Configuration current = getConfiguration();
        // Starts from the H2 defaults under the data directory, then the current values, then the
        // given ones.
        ConfigurablePropertyMap properties = databaseProperties(Paths.get(current.getDataDirectory()),
            current.getEncrypter()).setValues(current.getDatabaseProperties()).setValues(values);
        List<String> violations = properties.validate();
        // The Driver class must exist and implement java.sql.Driver, and it is loaded without
        // being initialized.
        checkClass(properties, "Driver", java.sql.Driver.class, violations);
        if (!violations.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(violations, ", "));
        }
        // The new values are saved and loaded before the reopen below, because openDatabase()
        // reads them from the configuration.
        write(DATABASE_FILE, properties);
        reload("database", identity);
        // When no database is open, the new properties are only saved and take effect at the next
        // openDatabase().
        if (sessionFactory != null) {
            closeDatabase();
            try {
                openDatabase();
            } catch (RuntimeException e) {
                LOGGER.error("Unable to open the database; restoring the previous database properties.", e);
                // `current` still holds the configuration from before the change, so its values
                // rebuild the previous file, encrypted with the same key.
                write(DATABASE_FILE, databaseProperties(Paths.get(current.getDataDirectory()), current.getEncrypter())
                    .setValues(current.getDatabaseProperties()));
                // Put back directly rather than reloaded, since `current` already matches the file
                // just restored.
                configuration = current;
                // If reopening the previous database also fails, that exception propagates instead
                // of the IllegalArgumentException below.
                openDatabase();
                throw new IllegalArgumentException("Unable to open the database: "
                    + ExceptionUtils.getRootCauseMessage(e), e);
            }
        }
    }

    /**
     * Makes base64Key the encryption key: stores it in encryption.key and every sensitive value of the
     * properties files encrypted with it. All the files are written beside the current ones before any is
     * moved over them, so a failure while writing them changes nothing.
     */
    public static synchronized void updateEncryptionKey(String base64Key) {
        Configuration current = getConfiguration();
        StringEncrypter encrypter = new StringEncrypter(base64Key);
        Path dataDirectory = Paths.get(current.getDataDirectory());
        Path config = dataDirectory.resolve("config");
        Map<Path,ConfigurablePropertyMap> files = new LinkedHashMap<>();
        // Only the server, database, authenticator and identity store files are rewritten with the
        // new key; the application and engine files are left as they are.
        files.put(config.resolve(SERVER_FILE), ConfigurablePropertyManager
            .buildConfigurablePropertyMap(ServerProperties.class, encrypter).setValues(current.getServerProperties()));
        files.put(config.resolve(DATABASE_FILE),
            databaseProperties(dataDirectory, encrypter).setValues(current.getDatabaseProperties()));
        files.put(config.resolve(AUTHENTICATOR_FILE), buildModuleProperties(current.getServerProperty(
            ServerProperties.AUTHENTICATOR), encrypter).setValues(current.getAuthenticatorProperties()));
        files.put(config.resolve(IDENTITY_STORE_FILE), buildModuleProperties(current.getServerProperty(
            ServerProperties.IDENTITY_STORE), encrypter).setValues(current.getIdentityStoreProperties()));
        // Maps each target file to its temporary; insertion order makes the key file come last.
        Map<Path,Path> temporaries = new LinkedHashMap<>(); // file -> its new content
        try {
            files.forEach((file, properties) -> temporaries.put(file, writeTemporary(file, properties, encrypter)));
            Path keyFile = config.resolve(KEY_FILE);
            // The new key goes to "encryption.key.tmp" first, like the properties files.
            temporaries.put(keyFile, writeKey(keyFile.resolveSibling(KEY_FILE + ".tmp"), base64Key));
        } catch (RuntimeException e) {
            // Deletes only the temporaries written before the failure; the current files and key
            // are untouched.
            temporaries.values().forEach(temporary -> temporary.toFile().delete());
            throw e;
        }
        // The properties files are moved into place first and the key last, each by an atomic
        // move.
        temporaries.forEach((file, temporary) -> move(temporary, file));
        // Reads everything back with the new encrypter, so the new key's ciphertexts are checked
        // by decrypting them.
        configuration = load(dataDirectory, encrypter);
        LOGGER.info("Replaced the encryption key " + config.resolve(KEY_FILE));
    }

    /**
     * The configurable properties of an authenticator or identity store class, with their defaults; an empty
     * map for "None" or a blank name. Throws an IllegalStateException when the class does not exist.
     */
    static ConfigurablePropertyMap buildModuleProperties(String className, StringEncrypter encrypter) {
        // Blank and "None" both give an empty map, so no class is loaded for them.
        if (StringUtils.isBlank(className) || NONE.equals(className)) {
            return new ConfigurablePropertyMap(encrypter);
        }
        try {
            return ConfigurablePropertyManager.buildConfigurablePropertyMap(loadClass(className), encrypter);
        } catch (ClassNotFoundException e) {
            // Callers decide how to handle this: loadModuleFile logs it and carries on.
            throw new IllegalStateException("The specified class does not exist: " + className, e);
        }
    }

    /*----------------------------------------------------------------------------------------------
     * Loading
     *--------------------------------------------------------------------------------------------*/

    private static Configuration load(Path dataDirectory, StringEncrypter encrypter) {
        // The server file is read before the module files because it names the classes whose
        // definitions they need.
        Path config = dataDirectory.resolve("config");
        Map<String,String> application = loadFile(config.resolve(APPLICATION_FILE), applicationProperties(encrypter),
            encrypter);
        Map<String,String> engine = loadFile(config.resolve(ENGINE_FILE),
            ConfigurablePropertyManager.buildConfigurablePropertyMap(EngineProperties.class, encrypter), encrypter);
        Map<String,String> server = loadFile(config.resolve(SERVER_FILE),
            ConfigurablePropertyManager.buildConfigurablePropertyMap(ServerProperties.class, encrypter), encrypter);
        Map<String,String> database = loadFile(config.resolve(DATABASE_FILE),
            databaseProperties(dataDirectory, encrypter), encrypter);
        Map<String,String> authenticator = loadModuleFile(config.resolve(AUTHENTICATOR_FILE),
            server.get(ServerProperties.AUTHENTICATOR), encrypter);
        Map<String,String> identityStore = loadModuleFile(config.resolve(IDENTITY_STORE_FILE),
            server.get(ServerProperties.IDENTITY_STORE), encrypter);
        return new Configuration(encrypter, dataDirectory.toString(), application, engine, server, database,
            authenticator, identityStore);
    }

    // A missing authenticator or identity store class must not keep the server (and so the setup console that
    // can name another one) from starting: its properties are then left unloaded and the error is logged.
    private static Map<String,String> loadModuleFile(Path file, String className, StringEncrypter encrypter) {
        ConfigurablePropertyMap properties;
        try {
            // Fails when the server property names a class that does not exist.
            properties = buildModuleProperties(className, encrypter);
        } catch (IllegalStateException e) {
            LOGGER.error(e.getMessage() + "; the properties of " + file + " are not loaded.");
            // Returns before loadFile, so the module file is neither read nor overwritten with
            // defaults, and its stored values survive until a valid class is named.
            return new LinkedHashMap<>();
        }
        return loadFile(file, properties, encrypter);
    }

    /** Sets the values of the file (decrypting the sensitive ones) or, when it is missing, writes the defaults. */
    private static Map<String,String> loadFile(Path file, ConfigurablePropertyMap properties,
            StringEncrypter encrypter) {
        if (Files.exists(file)) {
            Properties stored = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                stored.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read " + file, e);
            }
            Map<String,String> values = new LinkedHashMap<>();
            // Names the definitions do not know are still passed on, kept as plaintext.
            for (String name : stored.stringPropertyNames()) {
                String value = stored.getProperty(name);
                // Only values of properties defined as sensitive are decrypted.
                values.put(name, isSensitive(properties, name) ? decrypt(encrypter, file, name, value) : value);
            }
            properties.setValues(values);
        } else {
            // A missing file is created with the defaults, so a first start leaves a complete
            // config folder.
            writeFile(file, properties, encrypter);
            LOGGER.info("Wrote the default " + file);
        }
        return properties.getValues();
    }

    private static String decrypt(StringEncrypter encrypter, Path file, String name, String value) {
        // Empty values are stored unencrypted by writeTemporary, such as the default empty
        // database password, so they are returned as they are.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            return encrypter.decrypt(value);
        } catch (RuntimeException e) {
            // Names the property, the file and the key file, since a key that does not match the
            // stored ciphertext is the case this reports.
            throw new IllegalStateException("Unable to decrypt \"" + name + "\" in " + file
                + " with the key " + KEY_FILE + " beside it.", e);
        }
    }

    /*----------------------------------------------------------------------------------------------
     * Saving
     *--------------------------------------------------------------------------------------------*/

    private static void write(String fileName, ConfigurablePropertyMap properties) {
        Configuration current = getConfiguration();
        Path file = Paths.get(current.getDataDirectory()).resolve("config").resolve(fileName);
        // Uses the current configuration's directory and encrypter; updateEncryptionKey calls
        // writeTemporary with the new encrypter instead.
        writeFile(file, properties, current.getEncrypter());
    }

    /** Writes the values in properties format, sensitive ones encrypted, replacing the file at once. */
    private static void writeFile(Path file, ConfigurablePropertyMap properties, StringEncrypter encrypter) {
        // Writing to a temporary and then moving it means a reader never sees a half-written file.
        move(writeTemporary(file, properties, encrypter), file);
    }

    /** Writes what writeFile would to a temporary file beside the file, and returns it. */
    private static Path writeTemporary(Path file, ConfigurablePropertyMap properties, StringEncrypter encrypter) {
        // Properties.load ignores this "#" line as a comment.
        StringBuilder text = new StringBuilder("# Sensitive values are encrypted with " + KEY_FILE + ".\n");
        properties.getValues().forEach((name, value) -> {
            // Null values are written as empty strings, and empty values are never encrypted.
            String stored = StringUtils.defaultString(value);
            if (!stored.isEmpty() && isSensitive(properties, name)) {
                stored = encrypter.encrypt(stored);
            }
            // Example: the key "Identity Store" is written as "Identity\ Store", and the value "
            // a=b" as "\ a=b".
            text.append(escape(name, true)).append('=').append(escape(stored, false)).append('\n');
        });
        // Example: server.properties gets server.properties.tmp in the same folder, which keeps
        // the atomic move on one file system.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.writeString(temporary, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write " + temporary, e);
        }
        return temporary;
    }

    /** Writes the key to the file, readable by its owner only where the file system allows it; returns the file. */
    private static Path writeKey(Path file, String base64Key) {
        try {
            // Deleted first because createFile fails when the file already exists.
            Files.deleteIfExists(file);
            // On POSIX file systems the file is created owner-only before any content is written;
            // elsewhere writeString creates it with default permissions.
            if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.createFile(file,
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            // The trailing newline is removed again by trim() when the key is read in
            // initialize().
            return Files.writeString(file, base64Key + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write " + file, e);
        }
    }

    private static void move(Path temporary, Path file) {
        try {
            // A file system that cannot move atomically makes Files.move throw, and that is
            // reported here as a failure to write the file.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write " + file, e);
        }
    }

    private static void reload(String what, Identity identity) {
        Configuration current = getConfiguration();
        // Builds a new Configuration from the files with the same key, so its authenticator and
        // identity store are created again on first use.
        configuration = load(Paths.get(current.getDataDirectory()), current.getEncrypter());
        LOGGER.info("Updated the " + what + " properties by " + identity);
    }

    /** Escapes a key or a value as java.util.Properties reads them. */
    private static String escape(String text, boolean key) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': escaped.append("\\\\"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\t': escaped.append("\\t"); break;
                case '\f': escaped.append("\\f"); break;
                // A space is escaped anywhere in a key, where it would end the key, but only at
                // the start of a value, where Properties.load would drop it as leading whitespace.
                case ' ': escaped.append(key || i == 0 ? "\\ " : " "); break;
                // These characters end a key or start a comment line, so they are escaped only in
                // keys; in a value they are read literally.
                case '=': case ':': case '#': case '!': escaped.append(key ? "\\" : "").append(c); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /*----------------------------------------------------------------------------------------------
     * Definitions and validation
     *--------------------------------------------------------------------------------------------*/

    private static ConfigurablePropertyMap applicationProperties(StringEncrypter encrypter) {
        ConfigurablePropertyMap properties = new ConfigurablePropertyMap(encrypter);
        // Defaults to 30 minutes when the file does not set the value.
        properties.add(new ConfigurableProperty(SESSION_TIMEOUT,
            "Minutes of inactivity after which a session expires; 0 keeps sessions forever.", true, false, "30"));
        return properties;
    }

    private static ConfigurablePropertyMap databaseProperties(Path dataDirectory, StringEncrypter encrypter) {
        Map<String,String> defaults = new LinkedHashMap<>();
        // Example: for /srv/app/data the default Url is
        // "jdbc:h2:file:/srv/app/data/db/task;AUTO_SERVER=FALSE", which Configuration.isTrialDb
        // recognizes by its "jdbc:h2:" prefix.
        defaults.put("Url", "jdbc:h2:file:" + dataDirectory.resolve("db").resolve("task") + ";AUTO_SERVER=FALSE");
        defaults.put("Driver", "org.h2.Driver");
        defaults.put("Username", "sa");
        defaults.put("Password", "");
        ConfigurablePropertyMap properties = new ConfigurablePropertyMap(encrypter);
        // Descriptions read like "Database url.". The third argument is true only for Url and
        // Driver, and the fourth only for Password.
        defaults.forEach((name, value) ->
            properties.add(new ConfigurableProperty(name, "Database " + name.toLowerCase() + ".",
                "Url".equals(name) || "Driver".equals(name), "Password".equals(name), value)));
        return properties;
    }

    /** The current server properties with the given values set on them. */
    private static ConfigurablePropertyMap serverProperties(Map<String,String> values) {
        Configuration current = getConfiguration();
        // Shared by updateServerProperties and updateAuthenticationProperties; the second may pass
        // a null map.
        return ConfigurablePropertyManager.buildConfigurablePropertyMap(ServerProperties.class, current.getEncrypter())
            .setValues(current.getServerProperties()).setValues(values);
    }

    private static List<String> validateServerProperties(ConfigurablePropertyMap properties) {
        // Copied into a new list so the class checks can append to it.
        List<String> violations = new ArrayList<>(properties.validate());
        checkClass(properties, ServerProperties.AUTHENTICATOR, Authenticator.class, violations);
        // "None" skips the identity store check, while the authenticator class is always checked.
        if (!NONE.equals(properties.get(ServerProperties.IDENTITY_STORE).getValue())) {
            checkClass(properties, ServerProperties.IDENTITY_STORE, IdentityStore.class, violations);
        }
        return violations;
    }

    private static void checkClass(ConfigurablePropertyMap properties, String name, Class<?> type,
            List<String> violations) {
        String className = properties.get(name).getValue();
        if (StringUtils.isBlank(className)) {
            // Blank names are skipped here so each problem is reported once.
            return; // reported by validate()
        }
        try {
            // isAssignableFrom accepts the type itself or any subclass or implementation; a class
            // that exists but does not fit gets a message naming the property, class and type.
            if (!type.isAssignableFrom(loadClass(className))) {
                violations.add(name + " " + className + " does not extend " + type.getSimpleName() + ".");
            }
        } catch (ClassNotFoundException e) {
            violations.add("The specified class does not exist: " + className);
        }
    }

    /** Properties of the class named by a server property: the current values when the class is unchanged. */
    private static ConfigurablePropertyMap moduleProperties(Configuration current,
            ConfigurablePropertyMap serverProperties, String name, Map<String,String> currentValues) {
        String className = serverProperties.get(name).getValue();
        ConfigurablePropertyMap properties = buildModuleProperties(className, current.getEncrypter());
        // Example: switching from class A to class B returns B's defaults even if A's values share
        // names; an unchanged name returns the stored values.
        return className.equals(current.getServerProperty(name)) ? properties.setValues(currentValues) : properties;
    }

    private static void checkInteger(ConfigurablePropertyMap properties, String name, int minimum,
            List<String> violations) {
        // Reads the merged value, so a stored value is checked too when the caller did not change
        // it.
        String value = properties.get(name).getValue();
        if (StringUtils.isBlank(value)) {
            return; // reported by validate()
        }
        try {
            // Too large a number, such as "99999999999", throws NumberFormatException and is
            // reported like any other non-integer.
            if (Integer.parseInt(value) >= minimum) {
                return;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        // The wording follows the minimum: 0 gives "a non-negative" and 1 gives "a positive".
        violations.add(name + " must be " + (minimum == 0 ? "a non-negative" : "a positive") + " integer.");
    }

    private static boolean isSensitive(ConfigurablePropertyMap properties, String name) {
        ConfigurableProperty property = properties.get(name);
        // Names that are not defined count as not sensitive, so they are stored and read as
        // plaintext.
        return property != null && property.isSensitive();
    }

    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        // The name is trimmed and the class is not initialized, so checking a class never runs its
        // static initializers; it is resolved through this class's loader.
        return Class.forName(className.trim(), false, ConfigurationManager.class.getClassLoader());
    }
}
