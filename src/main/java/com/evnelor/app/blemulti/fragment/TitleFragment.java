/*
 * Base fragment whose getTitle returns an empty string unless a subclass overrides it.
 */
package com.evnelor.app.blemulti.fragment;

import android.support.v4.app.Fragment;

public class TitleFragment extends Fragment{

    public String getTitle(){
        return "";
    }
}
