package com.milevo.android.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.milevo.android.R;

public class PickerFragment extends DialogFragment {

    private Integer layout = R.layout.gallery_or_camera_or_video_dialog;

    // The choice made in the dialog
    public enum Choice {
        CAMERA, GALLERY, VIDEO, AUDIO, CANCEL
    }

    // Implemented by the hosting activity to receive the choice made in the dialog
    public interface GalleryOrCameraPickerHandler {
        void handleSelection(Choice selection);
    }

    public PickerFragment() {
        // Empty constructor is required for DialogFragment
    }

    public PickerFragment(Integer... xLayout) {

        if (xLayout.length > 0) {
            layout = xLayout[0];
            // Kept in the arguments too: the system hands them back when it recreates the dialog
            // through the empty constructor, e.g. after a rotation.
            Bundle args = new Bundle();
            args.putInt("layout", layout);
            setArguments(args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null) {
            layout = getArguments().getInt("layout");
        }
        View view = inflater.inflate(layout, null);

        getDialog().setTitle("Select Media:");

        Button galleryChoiceButton = (Button) view.findViewById(R.id.gallery);
        galleryChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GalleryOrCameraPickerHandler) getActivity()).handleSelection(Choice.GALLERY);
                dismiss();
            }
        });

        Button cameraChoiceButton = (Button) view.findViewById(R.id.camera);
        cameraChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GalleryOrCameraPickerHandler) getActivity()).handleSelection(Choice.CAMERA);
                dismiss();
            }
        });

        // the video and audio buttons are optional in the given layout
        Button videoChoiceButton = (Button) view.findViewById(R.id.video);
        if (videoChoiceButton != null) {
            videoChoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GalleryOrCameraPickerHandler) getActivity()).handleSelection(Choice.VIDEO);
                    dismiss();
                }
            });
        }

        Button audioChoiceButton = (Button) view.findViewById(R.id.audio);
        if (audioChoiceButton != null) {
            audioChoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GalleryOrCameraPickerHandler) getActivity()).handleSelection(Choice.AUDIO);
                    dismiss();
                }
            });
        }

        return view;
    }
}
