/*
 * Opens one of three screens from ProfileFragment on click, chosen by the action code. Code 0
 * opens PersonalInfoActivity and code 1 opens ConsumptionRecordActivity; any other value opens
 * SettingsActivity. Each intent uses the fragment's current activity as its context.
 */
package app.backup;

import android.content.Intent;
import android.view.View;

import com.welvalia.generator.ConsumptionRecordActivity;
import com.welvalia.generator.PersonalInfoActivity;
import com.welvalia.generator.SettingsActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final ProfileFragment fragment;

    public MenuClickListener(ProfileFragment profileFragment, int i) {
        this.action = i;
        this.fragment = profileFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.fragment.startActivity(new Intent(this.fragment.getActivity(), PersonalInfoActivity.class));
                return;
            case 1:
                this.fragment.startActivity(new Intent(this.fragment.getActivity(), ConsumptionRecordActivity.class));
                return;
            default:
                this.fragment.startActivity(new Intent(this.fragment.getActivity(), SettingsActivity.class));
                return;
        }
    }
}
