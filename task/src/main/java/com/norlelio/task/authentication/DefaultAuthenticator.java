/*
 * Authenticates a login and password in two steps: the built-in configurator account named by the
 * server properties, then a user fetched by login id through the current thread's system adapter,
 * whose own password check decides.
 */
package com.norlelio.task.authentication;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.config.ServerProperties;
import com.norlelio.task.models.User;

import org.apache.commons.lang3.StringUtils;

/**
 * DefaultAuthenticator checks the configurator's login and password (server
 * properties), then the users stored in the database with their password.
 */
public class DefaultAuthenticator extends Authenticator {

    @Override
    public Type getType() {
        return Type.Basic;
    }

    @Override
    public Identity authenticate(String login, String password) throws AuthenticatorException {
        Configuration configuration = ConfigurationManager.getConfiguration();
        // A login equal to the configurator login is settled here alone: a wrong password returns
        // null without looking up any database user of that name.
        if (StringUtils.equals(login, configuration.getServerProperty(ServerProperties.CONFIGURATOR_LOGIN))) {
            return StringUtils.equals(password, configuration.getServerProperty(ServerProperties.CONFIGURATOR_PASSWORD))
                ? configuration.getConfiguratorIdentity() : null;
        }
        TaskAdapter adapter = configuration.getSystemTaskAdapter();
        try {
            User user = adapter.retrieve(User.class, User.LOGIN_ID.equalTo(login));
            // The identity carries the stored login id; an unknown user and a wrong password both
            // yield null.
            return (user != null && user.checkPassword(password)) ? new Identity(user.getLoginId()) : null;
        } catch (AdapterException e) {
            throw new AuthenticatorException("Unable to check the user \"" + login + "\".", e);
        } finally {
            // Runs on success and failure alike, so the per-thread system adapter that later calls
            // reuse is left with a cleared session.
            adapter.clearSession();
        }
    }
}
