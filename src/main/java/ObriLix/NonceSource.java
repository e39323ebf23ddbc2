package ObriLix;

/**
 * Source of OAuth nonces; OAuthRequest keeps one but draws its nonces from its own random.
 */
class NonceSource
{
}
