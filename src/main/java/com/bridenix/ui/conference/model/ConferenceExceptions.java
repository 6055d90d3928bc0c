/*
 * Error types for conference operations, one subclass per operation, each fixing the title and
 * message string resources of its dialog; all share the conference title and differ only in the
 * message.
 */
package com.bridenix.ui.conference.model;

import android.app.Activity;

import com.bridenix.R;
import com.bridenix.ui.alertdialog.AlertDialogFactory;

/**
 * Failures of conference operations. They are never thrown: the view models post them and the
 * screens show them as an error dialog.
 */
public class ConferenceExceptions {

    public static class GenericConfException extends Exception {

        /**
         * String resource ids, resolved only in displayDialog through the activity given there.
         */
        private final int titleRes;
        private final int messageRes;

        /**
         * Used when no specific operation applies: shows the generic conference error message.
         */
        public GenericConfException() {
            this(R.string.CONFERENCE_TITLE, R.string.conf_generic_error);
        }

        public GenericConfException(int titleRes, int messageRes) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
        }

        /**
         * The dialog has no listener, so OK and back only close it. The activity must not be null,
         * since getString is called on it before AlertDialogFactory sees it.
         */
        public void displayDialog(Activity activity) {
            AlertDialogFactory.showErrorDialog(activity, activity.getString(titleRes),
                    activity.getString(messageRes), null);
        }
    }

    public static class AddConferenceException extends GenericConfException {
        public AddConferenceException() {
            super(R.string.CONFERENCE_TITLE, R.string.conf_add_error);
        }
    }

    public static class DeleteConferenceException extends GenericConfException {
        public DeleteConferenceException() {
            super(R.string.CONFERENCE_TITLE, R.string.conf_delete_error);
        }
    }

    public static class AddParticipantException extends GenericConfException {
        public AddParticipantException() {
            super(R.string.CONFERENCE_TITLE, R.string.conf_add_participant_error);
        }
    }

    public static class DeleteParticipantException extends GenericConfException {
        public DeleteParticipantException() {
            super(R.string.CONFERENCE_TITLE, R.string.conf_delete_participant_error);
        }
    }

    public static class FetchInformationException extends GenericConfException {
        public FetchInformationException() {
            super(R.string.CONFERENCE_TITLE, R.string.conf_fetch_error);
        }
    }
}
