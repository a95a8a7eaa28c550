/*
 * Checks the configuration manager's first start and its updates against a temporary data
 * directory, chosen through the process-wide system property task.data.dir. It also checks that an
 * authenticator or identity store that fails to initialize is not kept. ConfigurationManager is
 * static, so each test sets the property, calls initialize to create or load that directory's
 * files, and calls initialize again after updates to prove they reached disk. The finally blocks
 * put back any previous property value and reinitialize against it, so later tests see their own
 * directory.
 */
package com.norlelio.task.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.ConfigurationValidationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationManagerTest {

    @Test
    void firstStartWritesDefaultsAndUpdatesAreValidated(@TempDir Path dataDirectory) throws Exception {
        // The previous value is kept so that the finally block can restore it for other tests in
        // the same JVM.
        String previous = System.getProperty("task.data.dir");
        System.setProperty("task.data.dir", dataDirectory.toString());
        try {
            // Initializing an empty directory writes the defaults: six properties files, an
            // encryption key and a work directory.
            ConfigurationManager.initialize();
            Path config = dataDirectory.resolve("config");
            for (String file : List.of("application", "engine", "server", "database", "authenticator", "identity_store")) {
                assertTrue(Files.exists(config.resolve(file + ".properties")), file);
            }
            assertTrue(Files.exists(config.resolve("encryption.key")));
            assertTrue(Files.isDirectory(dataDirectory.resolve("work")));

            Configuration configuration = ConfigurationManager.getConfiguration();
            assertEquals("30", configuration.getApplicationProperties().get("Session Timeout"));
            assertEquals("2", configuration.getEngineProperties().get("Sleep Delay"));
            assertEquals("configurator", configuration.getServerProperty("Configurator Password"));
            assertFalse(configuration.getAdapterInfo().containsKey("Password"));
            String server = Files.readString(config.resolve("server.properties"));
            // Properties files escape spaces in keys, hence Configurator\ Login. The login is
            // stored as written, but the default password is not.
            assertTrue(server.contains("Configurator\\ Login=configurator"));
            assertFalse(server.contains("Configurator\\ Password=configurator"), "password stored encrypted");

            Identity configurator = configuration.getConfiguratorIdentity();
            // The exception carries a list of readable violations, here one for a non-numeric
            // Sleep Delay.
            ConfigurationValidationException refused = assertThrows(ConfigurationValidationException.class,
                () -> ConfigurationManager.updateEngineProperties(configurator, Map.of("Sleep Delay", "x")));
            assertEquals(List.of("Sleep Delay must be a non-negative integer."), refused.getViolations());
            // An empty Max Threads is refused as well, which leaves its default of 5 in place, as
            // checked after reloading.
            assertThrows(ConfigurationValidationException.class,
                () -> ConfigurationManager.updateEngineProperties(configurator, Map.of("Max Threads", "")));

            ConfigurationManager.updateEngineProperties(configurator, Map.of("Sleep Delay", "0"));
            // A null update is accepted without error.
            ConfigurationManager.updateEngineProperties(configurator, null);
            ConfigurationManager.updateServerProperties(configurator, Map.of("Configurator Password", "s3cret"));
            // Reinitializing rereads the files, so the checks below come from disk: the new Sleep
            // Delay, the untouched Max Threads and the password decrypted again. Meanwhile the
            // file holds no plain s3cret.
            ConfigurationManager.initialize();
            assertEquals("0", ConfigurationManager.getConfiguration().getEngineProperties().get("Sleep Delay"));
            assertEquals("5", ConfigurationManager.getConfiguration().getEngineProperties().get("Max Threads"));
            assertEquals("s3cret", ConfigurationManager.getConfiguration().getServerProperty("Configurator Password"));
            assertFalse(Files.readString(config.resolve("server.properties")).contains("s3cret"));
        } finally {
            if (previous == null) {
                System.clearProperty("task.data.dir");
            } else {
                System.setProperty("task.data.dir", previous);
                ConfigurationManager.initialize();
            }
        }
    }

    @Test
    void anAuthenticatorOrIdentityStoreThatFailsToInitializeIsNotKept() {
        // The authenticator and identity store are given as class names and are only created when
        // a getter asks for them, which is where the failures surface.
        Configuration configuration = new Configuration(null, "data", Map.of(), Map.of(),
            Map.of("Authenticator", FailingAuthenticator.class.getName(), "Identity Store", FailingIdentityStore.class.getName()),
            Map.of(), Map.of("Mode", "bad"), Map.of("Mode", "bad"));
        // Each getter is called twice, because a failed instance must not be cached. The second
        // call must fail again instead of handing back an object whose initialize threw.
        for (int call = 0; call < 2; call++) {
            assertThrows(IllegalStateException.class, configuration::getAuthenticator);
            assertThrows(IllegalStateException.class, configuration::getIdentityStore);
        }
    }

    /**
     * Public and static so that it can be created from its class name without an enclosing test
     * instance. Its initialize always throws.
     */
    public static class FailingAuthenticator extends Authenticator {
        @Override
        public Type getType() {
            return Type.Basic;
        }

        @Override
        public Identity authenticate(String login, String password) {
            return new Identity(login);
        }

        @Override
        public void initialize(Map<String,String> properties) throws AuthenticatorException {
            throw new AuthenticatorException("Unknown mode " + properties.get("Mode"));
        }
    }

    /**
     * The same pattern for the identity store: getGroups is a stub and initialize always throws.
     */
    public static class FailingIdentityStore extends IdentityStore {
        @Override
        public List<String> getGroups(String identityId) {
            return List.of();
        }

        @Override
        public void initialize(Map<String,String> properties) throws AuthenticatorException {
            throw new AuthenticatorException("Unknown mode " + properties.get("Mode"));
        }
    }

    @Test
    void updateEncryptionKeyReencryptsTheSensitiveValues(@TempDir Path dataDirectory) throws Exception {
        String previous = System.getProperty("task.data.dir");
        System.setProperty("task.data.dir", dataDirectory.toString());
        try {
            ConfigurationManager.initialize();
            Path config = dataDirectory.resolve("config");
            String key = StringEncrypter.generateKey();
            // A string such as "short" is refused as a key, while one made by
            // StringEncrypter.generateKey is accepted.
            assertThrows(IllegalArgumentException.class, () -> ConfigurationManager.updateEncryptionKey("short"));

            // The update writes the new key to encryption.key and leaves no .tmp file behind in
            // config.
            ConfigurationManager.updateEncryptionKey(key);
            assertEquals(key, Files.readString(config.resolve("encryption.key")).trim());
            try (var files = Files.list(config)) {
                assertTrue(files.noneMatch(file -> file.toString().endsWith(".tmp")));
            }
            // After reloading, the default configurator password still decrypts, so the stored
            // secret was re-encrypted under the new key.
            ConfigurationManager.initialize();
            assertEquals("configurator",
                ConfigurationManager.getConfiguration().getServerProperty("Configurator Password"));
        } finally {
            if (previous == null) {
                System.clearProperty("task.data.dir");
            } else {
                System.setProperty("task.data.dir", previous);
                ConfigurationManager.initialize();
            }
        }
    }
}
