/*
 * Defines int constants, one per named string entry, with consecutive values from 2131034113 to
 * 2131034122; the class is final and holds no other state.
 */
package com.zenralia.ambient;

public final class R$string
{ 
	/**
	 * Each field is a static final int compile-time constant, so Java inlines it into referencing
	 * classes; changing a value requires recompiling those callers.
	 */
	public static final int deep_link_create_a_link = 2131034113;
	public static final int deep_link_create_a_link_with = 2131034114;
	public static final int deep_link_link = 2131034115;
	public static final int deep_link_make_a_task = 2131034116;
	public static final int deep_link_make_a_task_with = 2131034117;
	public static final int deep_link_note = 2131034118;
	public static final int deep_link_take_a_note = 2131034119;
	public static final int deep_link_take_a_note_with = 2131034120;
	public static final int deep_link_task = 2131034121;
	public static final int deep_link_view_label = 2131034122;
}
