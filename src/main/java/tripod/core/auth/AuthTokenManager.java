package tripod.core.auth;

/*
 * token manager will take care of the following
 * 1. expiration policy
 * 2. inactivity policy
 * 3. sets concurrency limitations
 */
public interface AuthTokenManager {
    AuthToken getToken () throws TokenException;
    int getActiveTokenCount () throws TokenException;
    int getMaxActiveTokens () throws TokenException;
}
