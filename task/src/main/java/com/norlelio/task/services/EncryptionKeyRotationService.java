package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.models.AccessKey;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.web.TaskActionRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Replaces the encryption key: the values of every encrypted task handler
 * property and source property are decrypted with the current key and
 * encrypted again with a new one, which then becomes the key of the
 * configuration.
 */
public class EncryptionKeyRotationService {
    private static final Logger LOGGER = LogManager.getLogger(EncryptionKeyRotationService.class);
    // Rotations run one at a time (a second one then fails to decrypt with the replaced key, changing nothing).
    private static final Object LOCK = new Object();
    
    private final TaskAdapter adapter;
    
    public EncryptionKeyRotationService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.adapter = request.getTaskAdapter();
    }
    
    /**
     * Re-encrypts the encrypted property values and access key secrets under a newly generated key
     * and makes it the configuration's key.  When simulating, only counts the
     * values that would be re-encrypted and changes nothing.
     * @param encrypter the encrypter of the current key.
     * @param simulate true to count only.
     * @return the keys "simulate", "taskHandlerProperties" and
     *     "sourceRootProperties", "accessKeys" (the numbers of values re-encrypted, or that
     *     would be) and "message".
     * @throws AdapterException
     */
    public Map<String,Object> rotateEncryptionKeys(StringEncrypter encrypter, boolean simulate) throws AdapterException {
        synchronized (LOCK) {
            // The lock is static, so rotations are serialised across every instance of this
            // service in the JVM, not just per request.
            List<TaskHandlerProperty> handlerProperties = adapter.retrieveList(TaskHandlerProperty.class,
                TaskHandlerProperty.TYPE.equalTo(TaskHandlerProperty.Type.ENCRYPTED));
            List<SourceRootProperty> sourceRootProperties = adapter.retrieveList(SourceRootProperty.class,
                SourceRootProperty.TYPE.equalTo(SourceRootProperty.Type.ENCRYPTED));
            List<AccessKey> accessKeys = adapter.retrieveList(AccessKey.class);
            
            // LinkedHashMap keeps insertion order, so "simulate" comes first and "message" last in
            // the result.
            Map<String,Object> results = new LinkedHashMap<>();
            results.put("simulate", simulate);
            results.put("taskHandlerProperties", handlerProperties.size());
            results.put("sourceRootProperties", sourceRootProperties.size());
            results.put("accessKeys", accessKeys.size());
            
            if (simulate) {
                results.put("message", "Rotating the encryption key would re-encrypt " + handlerProperties.size() +
                    " handler properties, " + sourceRootProperties.size() + " source properties and " +
                    accessKeys.size() + " access keys.");
                return results;
            }
            
            // The key is generated only after the simulate branch has returned, so a simulation
            // never creates one.
            String key = StringEncrypter.generateKey();
            StringEncrypter newEncrypter = new StringEncrypter(key);
            // These are the same model objects that reencrypt changes in place, so each
            // saveAll(records) stores whatever the last pass wrote.
            List<BaseModel> records = new ArrayList<>();
            records.addAll(handlerProperties);
            records.addAll(sourceRootProperties);
            records.addAll(accessKeys);
            
            // All values are saved in one transaction before the new key is stored.
            reencrypt(handlerProperties, sourceRootProperties, accessKeys, encrypter, newEncrypter);
            adapter.saveAll(records);
            try {
                ConfigurationManager.updateEncryptionKey(key);
            } catch (RuntimeException e) {
                // The current key stays in use: put the values back under it.
                LOGGER.error("Unable to store the new encryption key; restoring the encrypted values.", e);
                // Decrypting with newEncrypter works because the models still hold the values
                // written by the first pass.
                reencrypt(handlerProperties, sourceRootProperties, accessKeys, newEncrypter, encrypter);
                adapter.saveAll(records);
                // Rethrown after the restore so the caller sees the failure and gets no results
                // map.
                throw e;
            }
            
            LOGGER.info("The encryption key was rotated by " + adapter.getIdentityId() + " (" +
                handlerProperties.size() + " handler properties, " + sourceRootProperties.size() +
                " source properties and " + accessKeys.size() + " access keys were re-encrypted).");
            results.put("message", "Rotated the encryption key and re-encrypted " + handlerProperties.size() +
                " handler properties, " + sourceRootProperties.size() + " source properties and " +
                accessKeys.size() + " access keys.");
            return results;
        }
    }
    
    /**
     * Decrypts each value with from and encrypts it with to, changing the models in memory only.
     * An exception partway leaves the earlier models changed, but nothing is saved because the
     * callers save only after this returns.
     */
    private static void reencrypt(List<TaskHandlerProperty> handlerProperties,
            List<SourceRootProperty> sourceRootProperties, List<AccessKey> accessKeys, StringEncrypter from,
            StringEncrypter to) {
        for (TaskHandlerProperty property : handlerProperties) {
            property.setValue(property.getValue(from), to);
        }
        for (SourceRootProperty property : sourceRootProperties) {
            property.setValue(property.getValue(from), to);
        }
        for (AccessKey accessKey : accessKeys) {
            accessKey.setSecret(accessKey.getSecret(from), to);
        }
    }
}
