/*
 * Activity subclass that adds no behavior of its own; onCreate only defers to MXPBaseActivity.
 */
package kr.ac.zenbebex.kulhouse;

import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;

public class __Template__ extends MXPBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
}
