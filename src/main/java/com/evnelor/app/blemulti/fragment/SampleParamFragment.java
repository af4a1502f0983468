/*
 * Shows a form for sample parameters (name, signal type, upper and lower frequency, data type)
 * with save and cancel buttons. Saving shows a confirmation toast and finishes the host activity;
 * the save handler reads none of the form fields.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evnelor.app.blemulti.R;

public class SampleParamFragment extends Fragment {

    EditText sampleName;
    EditText signalType;
    EditText upperFrequency;
    EditText lowerFrequency;
    EditText dataType;
    Button saveButton;
    Button cancelButton;

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static SampleParamFragment newInstance() {
        return new SampleParamFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sample_param, container, false);

        sampleName = (EditText) v.findViewById(R.id.sample_name);
        signalType = (EditText) v.findViewById(R.id.signal_type);
        upperFrequency = (EditText) v.findViewById(R.id.upper_frequency);
        lowerFrequency = (EditText) v.findViewById(R.id.lower_frequency);
        dataType = (EditText) v.findViewById(R.id.data_type);

        saveButton = (Button) v.findViewById(R.id.save_data);
        cancelButton = (Button) v.findViewById(R.id.cancel);


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Toast.makeText(getActivity(), "已保存", Toast.LENGTH_SHORT).show();
                // Ends the whole host activity rather than removing just this fragment.
                getActivity().finish();
            }
        });

        return v;
    }
}
