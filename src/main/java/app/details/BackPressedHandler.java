package app.details;

public class BackPressedHandler extends a.a.b_2 {
    public final SettingsFragment owner;
    public BackPressedHandler(SettingsFragment owner, boolean enabled) {
        super(enabled);
        this.owner = owner;
    }

    /**
     * Back returns to the main activity's restored view.
     */
    @Override
    public void a() {
        owner.mainActivity.restoreView();
    }
}
