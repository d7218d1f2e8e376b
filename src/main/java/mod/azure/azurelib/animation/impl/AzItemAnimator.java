package mod.azure.azurelib.animation.impl;

/**
 * The animator built for one identified item stack. A calling mod creates it, stores it in
 * {@link mod.azure.azurelib.animation.cache.AzIdentifiableItemStackAnimatorCache} and receives it
 * in dispatched actions.
 */
public class AzItemAnimator {
}
