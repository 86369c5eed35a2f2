/*
 * Keeps per-UUID cooldowns in seconds, decremented by a repeating one-second proxy task that the
 * constructor starts. For example, after addCountdown(id, 3), containKey stays true through values
 * 3, 2, 1 and 0, and the entry is removed on the following tick.
 */
package com.github.solrofen.srlfastlogin.utils;

import com.github.solrofen.srlfastlogin.MClass;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class Countdown {

	private final MClass plugin;
	/**
	 * ConcurrentHashMap lets the scheduler thread iterate and remove entries while callers add or
	 * read, without ConcurrentModificationException.
	 */
	private Map<UUID, Integer> countdown;

	public Countdown(@NotNull MClass plugin) {
		this.plugin = plugin;
		this.countdown = new ConcurrentHashMap<>();
		plugin.getProxy().getScheduler().runAsync(plugin, () -> plugin.getProxy().getScheduler().schedule(plugin, this::countdown, 0, 1, TimeUnit.SECONDS));
	}

	private void countdown() {
		if (!countdown.isEmpty()) {
			Iterator<UUID> iterator = countdown.keySet().iterator();
			while (iterator.hasNext()) {
				UUID uniqueId = iterator.next();
				// An entry is dropped on the tick after it reaches zero, not on the tick that
				// makes it zero.
				if (countdown.get(uniqueId) <= 0) {
					iterator.remove();
				} else {
					int remaining = countdown.get(uniqueId);
					countdown.replace(uniqueId, remaining - 1);
				}
			}
		}
	}

	public void addCountdown(UUID uniqueId, Integer containTime) {
		// The caller's time is stored, so each command keeps its own cooldown; an existing entry
		// is never reset.
		if (!countdown.containsKey(uniqueId) && containTime > 0) {
			countdown.put(uniqueId, containTime);
		}
	}

	public Boolean containKey(UUID uniqueId) {
		return countdown.containsKey(uniqueId);
	}

	/**
	 * Returns null when no entry exists for the UUID.
	 */
	public Integer getCountdown(UUID uniqueId) {
		return countdown.get(uniqueId);
	}
}
