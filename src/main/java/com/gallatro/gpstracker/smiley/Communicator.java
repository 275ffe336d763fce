/*
 * Callbacks the host activity implements so smiley fragments can report picks and tab changes.
 */
package com.gallatro.gpstracker.smiley;

public interface Communicator {
    public void respond(Integer drawableId);
    public void helper(int which_one);
    public void tabselect(Integer position);
}
