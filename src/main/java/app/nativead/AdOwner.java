package app.nativead;

/**
 * What the content-ad and template runnables post for: the loader whose listeners they call.
 */
final class AdOwner {
    /**
     * The loader whose listeners the posted runnables call; it is fixed when the owner is built.
     */
    final AdRequestHandler state;

    AdOwner(AdRequestHandler state) {
        this.state = state;
    }
}
