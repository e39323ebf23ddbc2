package ObriLix;

/**
 * Creates the SSL provider of a component: the JSSE provider whose callbacks go to the component.
 */
class SslProviderFactory
{

    static SslProvider create(FirewallClient owner, Object lock)
    {
        return new CallbackAdapter(owner, owner, lock);
    }
}
