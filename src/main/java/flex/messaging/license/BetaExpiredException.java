package flex.messaging.license;

import flex.messaging.LocalizedException;

/**
 * This exception is thrown if this beta version of Flex is expired. Beta expiration
 * is purely date based. We disallow use of a beta version if it is past its specified
 * expiration date.
 *
 */
public class BetaExpiredException extends LocalizedException
{
}
