/*
 * Fragment page with one button that throws an uncaught exception when clicked; onInitPage does
 * nothing.
 */
package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wellebex.gmubase.R;

public class CrashTest extends PageBaseFragment
{
    Button btnHello;
    @Override
    protected void onInitPage() {

    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = View.inflate(this.getActivity(), R.layout.activity_crash_test, null);
        btnHello =  (Button)view.findViewById(R.id.btn_hello);
        btnHello.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                final int[] emptyArray = new int[0];

                // emptyArray has length 0, so reading index 10 throws
                // ArrayIndexOutOfBoundsException on the main thread before Log.i runs.
                Log.i("CrashTest", "onClick: " + emptyArray[10]);
            }
        });

        return view;
    }
}
