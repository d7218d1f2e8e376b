package mod.azure.azurelib.animation.impl;

/**
 * The views an item is rendered in; the cache keeps one animator per view for each item stack.
 */
public enum AzItemAnimatorView {
    /**
     * The view used when none is given.
     */
    DEFAULT,
    /**
     * The item as seen in the player's own hand.
     */
    FIRST_PERSON
}
