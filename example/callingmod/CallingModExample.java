/*
 * Plays the part of a calling mod: tags item stacks with an az_id, stores animators for them and
 * goes through each job of the cache, printing what it returns.
 */
package callingmod;

import java.util.UUID;

import mod.azure.azurelib.animation.cache.AzIdentifiableItemStackAnimatorCache;
import mod.azure.azurelib.animation.impl.AzItemAnimator;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

/**
 * Runs the cache's jobs the way a calling mod would.
 */
public class CallingModExample {

    /**
     * Starts the example.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        var cache = AzIdentifiableItemStackAnimatorCache.getInstance();
        System.out.println("getInstance returns the same cache twice: " + (cache == AzIdentifiableItemStackAnimatorCache.getInstance()));

        var sword = taggedStack();
        var bow = taggedStack();
        var untagged = new class_1799();
        var swordId = AzIdentifiableItemStackAnimatorCache.getAzId(sword);
        var bowId = AzIdentifiableItemStackAnimatorCache.getAzId(bow);
        System.out.println("getAzId(sword) = " + swordId);
        System.out.println("getAzId(bow) = " + bowId);
        System.out.println("getAzId(untagged) = " + AzIdentifiableItemStackAnimatorCache.getAzId(untagged));

        // Queued before any animator exists; add runs it.
        cache.dispatchOrQueue(swordId, AzItemAnimatorView.DEFAULT, animator -> System.out.println("  queued action ran on sword DEFAULT animator"));
        var swordDefault = new AzItemAnimator();
        var swordFirstPerson = new AzItemAnimator();
        System.out.println("add(sword, animator) in DEFAULT:");
        cache.add(sword, swordDefault);
        cache.add(sword, AzItemAnimatorView.FIRST_PERSON, swordFirstPerson);
        System.out.println("add(sword, FIRST_PERSON, animator) done");

        System.out.println("getOrNull(swordId) is the DEFAULT animator: " + (cache.getOrNull(swordId) == swordDefault));
        System.out.println("getOrNull(swordId, FIRST_PERSON) is the FIRST_PERSON animator: " + (cache.getOrNull(swordId, AzItemAnimatorView.FIRST_PERSON) == swordFirstPerson));
        System.out.println("getOrNull(sword, FIRST_PERSON) is the FIRST_PERSON animator: " + (cache.getOrNull(sword, AzItemAnimatorView.FIRST_PERSON) == swordFirstPerson));

        // The animator exists now, so the action runs at once.
        System.out.println("dispatchOrQueue(swordId, FIRST_PERSON):");
        cache.dispatchOrQueue(swordId, AzItemAnimatorView.FIRST_PERSON, animator -> System.out.println("  ran at once on FIRST_PERSON: " + (animator == swordFirstPerson)));

        // With view null: runs on bow's DEFAULT animator now, and waits for its FIRST_PERSON one.
        var bowDefault = new AzItemAnimator();
        cache.add(bow, bowDefault);
        System.out.println("dispatchOrQueue(bowId, null) with only a DEFAULT animator:");
        cache.dispatchOrQueue(bowId, null, animator -> System.out.println("  ran on bow " + (animator == bowDefault ? "DEFAULT" : "FIRST_PERSON") + " animator"));
        System.out.println("add(bow, FIRST_PERSON, animator):");
        cache.add(bow, AzItemAnimatorView.FIRST_PERSON, new AzItemAnimator());

        System.out.println("forEach(swordId, FIRST_PERSON):");
        cache.forEach(swordId, AzItemAnimatorView.FIRST_PERSON, animator -> System.out.println("  visited FIRST_PERSON animator: " + (animator == swordFirstPerson)));
        System.out.println("forEach(swordId, null):");
        cache.forEach(swordId, null, animator -> System.out.println("  visited " + (animator == swordDefault ? "DEFAULT" : "FIRST_PERSON") + " animator"));

        // The harmless mistake: a stack with no az_id stores nothing.
        cache.add(untagged, new AzItemAnimator());
        System.out.println("after add(untagged, animator), getOrNull(untagged, DEFAULT) = " + cache.getOrNull(untagged, AzItemAnimatorView.DEFAULT));

        cache.remove(swordId);
        System.out.println("after remove(swordId): getOrNull(swordId) = " + cache.getOrNull(swordId)
                + ", getOrNull(bowId) still set: " + (cache.getOrNull(bowId) == bowDefault));

        cache.clear();
        System.out.println("after clear: getOrNull(bowId) = " + cache.getOrNull(bowId)
                + ", getOrNull(bowId, FIRST_PERSON) = " + cache.getOrNull(bowId, AzItemAnimatorView.FIRST_PERSON));
    }

    /**
     * Makes an item stack whose NBT holds a fresh az_id UUID.
     */
    private static class_1799 taggedStack() {
        var tag = new class_2487();
        tag.method_25927("az_id", UUID.randomUUID());
        var stack = new class_1799();
        stack.method_7980(tag);
        return stack;
    }
}
