/*
 * Dialog that offers five media choices (gallery, camera, video, audio and text) and reports the
 * tapped one to the hosting activity through GalleryOrCameraPickerHandler before dismissing
 * itself. The host must implement that interface, or the cast in each click handler throws
 * ClassCastException. No button here sends Choice.CANCEL.
 */
package com.milevo.android.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.milevo.android.R;

public class MessagePickerFragment extends DialogFragment {

    // The choice made in the dialog
    public enum Choice {
        CAMERA, GALLERY, VIDEO, AUDIO, TEXT, CANCEL
    }

    // Implemented by the hosting activity to receive the choice made in the dialog
    public interface GalleryOrCameraPickerHandler {
        /**
         * Called once per tap with the matching Choice; the dialog closes right after it returns.
         */
        void handleSelection(Choice selection);
    }

    public MessagePickerFragment() {
        // Empty constructor is required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent view; the dialog hosts the returned view.
        View view = inflater.inflate(R.layout.create_message_dialog, null);

        // getDialog() is non-null only when the fragment is shown as a dialog, e.g. through
        // show(); if it is embedded as a plain fragment, it is null here.
        getDialog().setTitle("Select Media:");

        Button galleryChoiceButton = (Button) view.findViewById(R.id.create_message_gallery);
        galleryChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GalleryOrCameraPickerHandler) getActivity()).handleSelection(Choice.GALLERY);
                // The choice is reported before dismiss(), while the dialog is still attached to
                // its host.
                dismiss();
            }
        });

        Button cameraChoiceButton = (Button) view.findViewById(R.id.create_message_camera);
        cameraChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GalleryOrCameraPickerHandler) getActivity()).handleSelection(Choice.CAMERA);
                dismiss();
            }
        });

        Button videoChoiceButton = (Button) view.findViewById(R.id.create_message_video);
        videoChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GalleryOrCameraPickerHandler) getActivity()).handleSelection(Choice.VIDEO);
                dismiss();
            }
        });

        Button audioChoiceButton = (Button) view.findViewById(R.id.create_message_audio);
        audioChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GalleryOrCameraPickerHandler) getActivity()).handleSelection(Choice.AUDIO);
                dismiss();
            }
        });

        Button textChoiceButton = (Button) view.findViewById(R.id.create_message_text);
        textChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GalleryOrCameraPickerHandler) getActivity()).handleSelection(Choice.TEXT);
                dismiss();
            }
        });

        return view;
    }
}
