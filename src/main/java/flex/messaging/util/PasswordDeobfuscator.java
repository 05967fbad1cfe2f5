package flex.messaging.util;

/**
 * Turns an obfuscated password from the configuration back into the password. The configuration
 * names the implementing class (<code>password-deobfuscator</code>), which needs a public no-arg
 * constructor.
 */
public interface PasswordDeobfuscator
{
    /**
     * Recovers a password.
     *
     * @param obfuscatedPassword The password as written in the configuration.
     * @return The password characters; handed back to <code>destroy</code> once used.
     */
    char[] deobfuscate(String obfuscatedPassword);

    /**
     * Erases a password returned by <code>deobfuscate</code> once it is no longer needed.
     *
     * @param password The password characters to erase.
     */
    void destroy(char[] password);
}
