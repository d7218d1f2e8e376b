/*
 * Tests the process-wide item stack animator cache through its public calls and through one
 * private field. The field initializers build the fixture: a fresh UUID and a stack whose tag
 * holds it under "az_id". Each test stores AzItemAnimator objects per view, dispatches actions
 * that append into seen, and then checks seen and the lookups. JUnit builds a new test instance
 * per method by default, so id, stack and seen are new each time, but the cache instance is
 * shared.
 */
package mod.azure.azurelib.animation.cache;

import static mod.azure.azurelib.animation.impl.AzItemAnimatorView.DEFAULT;
import static mod.azure.azurelib.animation.impl.AzItemAnimatorView.FIRST_PERSON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mod.azure.azurelib.animation.impl.AzItemAnimator;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AzIdentifiableItemStackAnimatorCacheTest {
    private final AzIdentifiableItemStackAnimatorCache cache = AzIdentifiableItemStackAnimatorCache.getInstance();
    private final List<AzItemAnimator> seen = new ArrayList<>();
    private final UUID id = UUID.randomUUID();
    private final class_1799 stack = stack(id);

    /**
     * Without this, animators or queued seen::add actions from an earlier test would still be
     * there for later tests and show up in their results.
     */
    @BeforeEach
    void clearCache() {
        // The cache is process-wide.
        cache.clear();
    }

    private static class_1799 stack(UUID id) {
        var tag = new class_2487();
        tag.method_25927("az_id", id);
        var stack = new class_1799();
        stack.method_7980(tag);
        return stack;
    }

    @Test
    void getAzIdReadsTheTagAndGivesNullWithoutOne() {
        assertEquals(id, AzIdentifiableItemStackAnimatorCache.getAzId(stack));
        // A stack with no tag at all.
        assertNull(AzIdentifiableItemStackAnimatorCache.getAzId(new class_1799()));
        // A stack with a tag but no az_id key; both cases give null.
        var otherTag = new class_1799();
        otherTag.method_7980(new class_2487());
        assertNull(AzIdentifiableItemStackAnimatorCache.getAzId(otherTag));
    }

    @Test
    void addStoresPerViewAndGetOrNullFindsIt() {
        var first = new AzItemAnimator();
        var inHand = new AzItemAnimator();
        cache.add(stack, first);
        cache.add(stack, FIRST_PERSON, inHand);
        cache.add(new class_1799(), new AzItemAnimator());

        assertSame(first, cache.getOrNull(id));
        assertSame(inHand, cache.getOrNull(id, FIRST_PERSON));
        assertSame(inHand, cache.getOrNull(stack, FIRST_PERSON));
        assertNull(cache.getOrNull(new class_1799(), DEFAULT));
        assertNull(cache.getOrNull((UUID) null));
    }

    @Test
    void secondAddKeepsTheFirstAnimatorAndDoesNotRerunQueuedActions() {
        var first = new AzItemAnimator();
        cache.dispatchOrQueue(id, DEFAULT, seen::add);
        cache.add(stack, first);
        // A second add for the same id and view keeps the first animator and runs no queued action
        // again, so seen holds first once.
        cache.add(stack, new AzItemAnimator());

        assertSame(first, cache.getOrNull(id));
        assertEquals(List.of(first), seen);
    }

    @Test
    void dispatchOrQueueRunsAtOnceOrOnAdd() {
        var animator = new AzItemAnimator();
        cache.dispatchOrQueue(id, DEFAULT, seen::add);
        assertEquals(List.of(), seen);

        cache.add(stack, animator);
        cache.dispatchOrQueue(id, DEFAULT, seen::add);
        // Two entries: one from the queued action when add ran, one from the immediate run of the
        // second dispatch.
        assertEquals(List.of(animator, animator), seen);
    }

    @Test
    void dispatchOrQueueRunsTheActionWhenAddLandsBetweenLookupAndQueueing() throws Exception {
        // PENDING is private, so reflection gets its object and the test can hold that object's
        // monitor.
        var pendingField = AzIdentifiableItemStackAnimatorCache.class.getDeclaredField("PENDING");
        pendingField.setAccessible(true);
        var animator = new AzItemAnimator();
        var dispatcher = new Thread(() -> cache.dispatchOrQueue(id, DEFAULT, seen::add));
        synchronized (pendingField.get(null)) {
            dispatcher.start();
            // Its lookup found no animator, and it now waits for the queue's lock.
            while (dispatcher.getState() != Thread.State.BLOCKED) {
                Thread.onSpinWait();
            }
            // This thread already holds the monitor, and Java monitors are reentrant, so add can
            // lock PENDING again without deadlock. Once the block ends, the dispatcher still has
            // to run the action on this animator.
            cache.add(stack, animator);
        }
        dispatcher.join();
        assertEquals(List.of(animator), seen);
    }

    @Test
    void queuedActionRunsOnlyOnTheAddOfItsOwnView() {
        var inHand = new AzItemAnimator();
        cache.dispatchOrQueue(id, FIRST_PERSON, seen::add);
        // Adding the DEFAULT view leaves an action queued for FIRST_PERSON untouched.
        cache.add(stack, new AzItemAnimator());
        assertEquals(List.of(), seen);

        cache.add(stack, FIRST_PERSON, inHand);
        assertEquals(List.of(inHand), seen);
    }

    @Test
    void dispatchOrQueueWithNullViewRunsOnPresentViewsAndQueuesForTheOthers() {
        var first = new AzItemAnimator();
        var inHand = new AzItemAnimator();
        cache.add(stack, first);
        cache.dispatchOrQueue(id, null, seen::add);
        assertEquals(List.of(first), seen);

        cache.add(stack, FIRST_PERSON, inHand);
        assertEquals(List.of(first, inHand), seen);
    }

    @Test
    void forEachVisitsOneOrAllViewsAndNeverQueues() {
        var first = new AzItemAnimator();
        cache.add(stack, first);
        // FIRST_PERSON is absent, so nothing is visited; the null-view call then visits only
        // DEFAULT.
        cache.forEach(id, FIRST_PERSON, seen::add);
        cache.forEach(id, null, seen::add);
        assertEquals(List.of(first), seen);

        var inHand = new AzItemAnimator();
        cache.add(stack, FIRST_PERSON, inHand);
        // The earlier forEach queued nothing, so adding FIRST_PERSON leaves seen unchanged.
        assertEquals(List.of(first), seen);
        cache.forEach(id, FIRST_PERSON, seen::add);
        assertEquals(List.of(first, inHand), seen);
    }

    @Test
    void removeDropsOneIdsAnimatorsAndQueuedActions() {
        var otherId = UUID.randomUUID();
        var other = new AzItemAnimator();
        cache.add(stack(otherId), other);
        cache.add(stack, new AzItemAnimator());
        cache.dispatchOrQueue(id, FIRST_PERSON, seen::add);

        cache.remove(id);
        assertNull(cache.getOrNull(id));
        assertSame(other, cache.getOrNull(otherId));
        cache.add(stack, FIRST_PERSON, new AzItemAnimator());
        assertEquals(List.of(), seen);
    }

    @Test
    void clearDropsAllAnimatorsAndQueuedActions() {
        cache.add(stack, new AzItemAnimator());
        cache.add(stack, FIRST_PERSON, new AzItemAnimator());
        var otherId = UUID.randomUUID();
        cache.dispatchOrQueue(otherId, DEFAULT, seen::add);

        cache.clear();
        assertNull(cache.getOrNull(id));
        assertNull(cache.getOrNull(id, FIRST_PERSON));
        cache.add(stack(otherId), new AzItemAnimator());
        assertEquals(List.of(), seen);
    }
}
