/*
 * Holds the main activity reference given at construction for later use.
 */
package app.details;

import ch.almetra.famtree.MainActivity;

public class ActivityHolder
{
    public MainActivity activity;

    public ActivityHolder(MainActivity activityRef)
    {
        this.activity = activityRef;
    }
}
