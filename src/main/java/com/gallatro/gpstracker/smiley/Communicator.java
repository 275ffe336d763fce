package com.gallatro.gpstracker.smiley;

public interface Communicator {
    public void respond(Integer l);
    public void helper(int l);
    public void tabselect(Integer position);
}
