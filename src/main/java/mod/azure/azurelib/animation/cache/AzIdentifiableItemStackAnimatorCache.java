/*
 * Keeps one animator per az_id UUID and view in a process-wide singleton, so code holding only an
 * item stack or its ID can reach the animator built for it. Callers store animators with add, read
 * them with getOrNull or forEach, and send work with dispatchOrQueue. That method runs the action
 * at once where an animator exists and otherwise parks it in PENDING, keyed by UUID and then by
 * view. When add later stores the first animator for that pair, flushPending drains only that
 * view's list. remove and clear drop both the animators and the parked actions.
 */
package mod.azure.azurelib.animation.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import mod.azure.azurelib.animation.impl.AzItemAnimator;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

import org.jetbrains.annotations.Nullable;

/**
 * Singleton cache of {@link AzItemAnimator} instances.
 * <p> Animators are keyed by the {@code az_id} UUID stored on an item stack's NBT, with a separate cache
 * for each {@link AzItemAnimatorView}.
 * <p> Actions dispatched for an animator that doesn't exist yet are queued and run once it is added.
 */
public class AzIdentifiableItemStackAnimatorCache {
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final AzIdentifiableItemStackAnimatorCache INSTANCE = new AzIdentifiableItemStackAnimatorCache();

    // One cache per AzItemAnimatorView; flushPending() routes deferred callbacks to the matching view.

    private static final Map<AzItemAnimatorView, Cache<UUID, AzItemAnimator>> ANIMATORS_BY_VIEW = new EnumMap<>(AzItemAnimatorView.class);

    // Queued actions for animators not yet added; entries expire 10 seconds after being created.
    private static final Cache<UUID, Map<AzItemAnimatorView, List<Consumer<AzItemAnimator>>>> PENDING = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .build();

    static {
        // Every enum constant gets its own cache here, so ANIMATORS_BY_VIEW.get(view) in add,
        // getOrNull and forEach never yields null for a non-null view.
        for (AzItemAnimatorView view : AzItemAnimatorView.values()) {
            // An animator expires five minutes after it was last read or written, and getIfPresent
            // counts as a read. A stack that is not looked up for that long needs add again.
            ANIMATORS_BY_VIEW.put(view, CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build());
        }
    }

    /**
     * Gets the singleton instance
     *
     * @return the animation instance cache
     */
    public static AzIdentifiableItemStackAnimatorCache getInstance() {
        return INSTANCE;
    }

    /**
     * All state sits in static fields, so INSTANCE is only an access handle, and the private
     * constructor keeps it the only one.
     */
    private AzIdentifiableItemStackAnimatorCache() {
    }

    /**
     * Reads the {@code az_id} UUID stored on the given item stack's NBT, or {@code null}
     * if the stack has no tag or the tag holds no such UUID.
     */
    @Nullable
    public static UUID getAzId(class_1799 itemStack) {
        class_2487 tag = itemStack.method_7969();
        // Checking for the key first makes untagged or ID-less stacks yield null, which add and
        // the item-stack getOrNull treat as nothing to do.
        if (tag == null || !tag.method_25928("az_id")) {
            return null;
        }
        return tag.method_25926("az_id");
    }

    /**
     * Stores an {@link AzItemAnimator} instance against the {@code az_id} UUID on the given
     * item stack, registered in the {@link AzItemAnimatorView#DEFAULT} view.
     *
     * @param itemStack The item stack containing the {@code az_id} UUID
     * @param instance  The AzItemAnimator instance
     */
    public void add(class_1799 itemStack, AzItemAnimator instance) {
        add(itemStack, AzItemAnimatorView.DEFAULT, instance);
    }

    /**
     * Stores an {@link AzItemAnimator} instance against the {@code az_id} UUID
     * on the given item stack, keyed by the given {@link AzItemAnimatorView}.
     * Does nothing if the stack has no UUID or an animator is already stored for it.
     * Queued actions for that UUID and view are run on the newly stored animator.
     *
     * @param itemStack The item stack containing the {@code az_id} UUID
     * @param view      The view key for this animator
     * @param instance  The AzItemAnimator instance
     */
    public void add(class_1799 itemStack, AzItemAnimatorView view, AzItemAnimator instance) {
        UUID uuid = getAzId(itemStack);
        if (uuid == null) {
            return;
        }
        // putIfAbsent on the map view is atomic. When two callers add for the same UUID and view,
        // only the first instance is kept and only that call flushes the queue; a later add with
        // another instance is ignored.
        if (ANIMATORS_BY_VIEW.get(view).asMap().putIfAbsent(uuid, instance) == null) {
            flushPending(uuid, view, instance);
        }
    }

    /**
     * Gets the {@link AzItemAnimator} stored against the given instance ID
     * in the {@link AzItemAnimatorView#DEFAULT} view.
     *
     * @param uuid the instance ID
     */
    @Nullable
    public AzItemAnimator getOrNull(@Nullable UUID uuid) {
        return getOrNull(uuid, AzItemAnimatorView.DEFAULT);
    }

    /**
     * Reads the {@link AzItemAnimator} stored against the given
     * instance ID in the specified {@link AzItemAnimatorView}.
     * Returns {@code null} if the ID is {@code null} or no animator
     * is registered for that (uuid, view) pair.
     */
    @Nullable
    public AzItemAnimator getOrNull(@Nullable UUID uuid, AzItemAnimatorView view) {
        // The null check comes first because Guava caches reject null keys.
        return uuid == null ? null : ANIMATORS_BY_VIEW.get(view).getIfPresent(uuid);
    }

    /**
     * Convenience overload — derives the UUID from the given item stack
     * via {@link #getAzId(class_1799)} and delegates to
     * {@link #getOrNull(UUID, AzItemAnimatorView)}.
     */
    @Nullable
    public AzItemAnimator getOrNull(class_1799 itemStack, AzItemAnimatorView view) {
        return getOrNull(getAzId(itemStack), view);
    }

    /**
     * Iterates all registered {@link AzItemAnimator} instances matching the given {@link UUID}
     *
     * @param uuid   the instance ID
     * @param view   the {@link AzItemAnimatorView} to filter by, or {@code null} for all views
     * @param action The action to perform on each animator
     */
    public void forEach(@Nullable UUID uuid, @Nullable AzItemAnimatorView view, Consumer<AzItemAnimator> action) {
        if (uuid == null) {
            return;
        }

        // Looks up a single view; unlike dispatchOrQueue, nothing is queued when the animator is
        // absent.
        if (view != null) {
            var animator = getOrNull(uuid, view);

            if (animator != null) {
                action.accept(animator);
            }

            return;
        }

        // EnumMap iterates in enum declaration order, so the action reaches each view's animator
        // in that order.
        for (var cache : ANIMATORS_BY_VIEW.values()) {
            var animator = cache.getIfPresent(uuid);

            if (animator != null) {
                action.accept(animator);
            }
        }
    }

    /**
     * Dispatches the given action against all {@link AzItemAnimator}
     * instances for the given {@link UUID uuid}, linked at the given {@link AzItemAnimatorView view}.
     * <p>
     * If {@code view} is {@code null} then it will be dispatched to all views.
     * <p>
     * Should no animator exist yet for a view, the action is queued and run
     * once an animator is added for that instance ID and view.
     * <br>Queued actions are discarded by {@link #remove(UUID)}, {@link #clear()} or after they expire.
     *
     * @param uuid   The instance ID
     * @param view   The {@link AzItemAnimatorView} to access
     * @param action The action to perform on the animator
     */
    public void dispatchOrQueue(@Nullable UUID uuid, @Nullable AzItemAnimatorView view, Consumer<AzItemAnimator> action) {
        if (uuid == null) {
            return;
        }

        // Example: with view null and an animator only in DEFAULT, the action runs on that
        // animator now, and one copy is queued for each other view. Each copy runs later if its
        // view's animator arrives in time.
        AzItemAnimatorView[] views = view != null ? new AzItemAnimatorView[] { view } : AzItemAnimatorView.values();

        for (var targetView : views) {
            var animator = getOrNull(uuid, targetView);

            if (animator != null) {
                action.accept(animator);
            } else {
                // The inner EnumMap and ArrayList are not thread-safe. The same lock is held in
                // flushPending, remove and clear, so queueing never interleaves with a drain or a
                // removal.
                synchronized (PENDING) {
                    // Looking again under the lock: an add that stored the animator after the
                    // lookup above has already flushed, so the action must run now instead.
                    animator = getOrNull(uuid, targetView);

                    // expireAfterWrite starts timing when the outer UUID entry is created. Adding
                    // to the inner map or list is not a cache write, so every action queued for a
                    // UUID expires ten seconds after the first one was queued, even one queued a
                    // second ago.
                    if (animator == null) {
                        PENDING.asMap()
                                .computeIfAbsent(uuid, _uuid -> new EnumMap<>(AzItemAnimatorView.class))
                                .computeIfAbsent(targetView, _view -> new ArrayList<>())
                                .add(action);
                    }
                }

                // Run outside the lock, as flushPending does
                if (animator != null) {
                    action.accept(animator);
                }
            }
        }
    }

    /**
     * Removes all AzItemAnimator instances and queued actions matching the given {@link UUID uuid}
     *
     * @param uuid The instance ID to match against
     */
    public void remove(@Nullable UUID uuid) {
        if (uuid == null) {
            return;
        }

        for (var cache : ANIMATORS_BY_VIEW.values()) {
            cache.invalidate(uuid);
        }

        // The lock makes sure a dispatchOrQueue running at the same time has either finished
        // queueing before the invalidation or runs entirely after it.
        synchronized (PENDING) {
            PENDING.invalidate(uuid);
        }
    }

    /**
     * Clears out the cache, flushing all stored {@link AzItemAnimator animators} across every view
     * and all queued actions
     */
    public void clear() {
        for (var cache : ANIMATORS_BY_VIEW.values()) {
            cache.invalidateAll();
        }

        synchronized (PENDING) {
            PENDING.invalidateAll();
        }
    }

    /**
     * Called only after add has stored a new animator. Actions queued for other views of the same
     * UUID stay in place until their own animators arrive.
     */
    private static void flushPending(UUID uuid, AzItemAnimatorView view, AzItemAnimator instance) {
        List<Consumer<AzItemAnimator>> consumers;

        synchronized (PENDING) {
            var byView = PENDING.getIfPresent(uuid);

            if (byView == null) {
                return;
            }

            // Detaching the list inside the lock means each queued action is handed to at most one
            // animator, even if flushes race.
            consumers = byView.remove(view);

            if (byView.isEmpty()) {
                // Dropping the empty outer entry stops a stale timestamp from cutting short
                // actions that are queued for this UUID later.
                PENDING.invalidate(uuid);
            }
        }

        // Run outside the lock so actions may queue or dispatch further work
        if (consumers != null) {
            // Actions run in the order they were queued. An action that throws stops the rest of
            // the list, and those remaining actions are already out of the queue.
            consumers.forEach(action -> action.accept(instance));
        }
    }
}
