/*
 * Builds the app's dialogs from one fragment class. Each factory stores a type code and its
 * message or link in the fragment's arguments, and onCreateDialog reads them back to build an
 * alert, error, link or progress AlertDialog. Because the values live in the arguments Bundle, a
 * fragment recreated by the system builds the same dialog again. The latest progress dialog is
 * kept in a static field so dismissProgressDialog can close it without a reference.
 */
package jalmelin.fichaje.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jalmelin.fichaje.R;

public class AlertDialogFragment  extends DialogFragment {
    /**
     * Type codes stored under the "type" argument and matched in onCreateDialog and onCreateView.
     */
    public static final String ALERT = "alert";
    public static final String ERROR = "error";
    public static final String LINK = "link";
    public static final String PROGRESS = "progress";

    /**
     * Holds only the most recent progress dialog; creating another replaces the reference, so
     * dismissProgressDialog closes just that one.
     */
    private static AlertDialogFragment progressDialog;

    public static AlertDialogFragment newAlertDialog(String message) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", ALERT);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    public static AlertDialogFragment newErrorDialog(String message) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", ERROR);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    public static AlertDialogFragment newLinkDialog(String message, String link) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", LINK);
        args.putString("message", message);
        args.putString("link", link);
        frag.setArguments(args);
        return frag;
    }

    public static AlertDialogFragment newProgressDialog() {
        // Stored in the static field before it is returned, so this same instance can later be
        // dismissed.
        progressDialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", PROGRESS);
        progressDialog.setArguments(args);
        return progressDialog;
    }

    public static void dismissProgressDialog() {
        // Does nothing if no progress dialog has been created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing Bundle or type becomes an empty string, because a switch on a null String
        // throws; the empty string falls to the default branch.
        String type = getArguments() != null ? getArguments().getString("type") : null ;
        if (type == null) {
            type = "";
        }
        switch (type) {
            case ALERT:
                return showAlertDialog(getArguments().getString("message"));

            case ERROR:
                return showErrorDialog(getArguments().getString("message"));

            case LINK:
                return showLinkDialog(getArguments().getString("message"), getArguments().getString("link"));

            case PROGRESS:
                return showProgressDialog();

            default:
                // An unknown or missing type shows a generic error instead of failing.
                return showErrorDialog(getString(R.string.error_unexpected));
        } // end switch
    } // end onCreateDialog

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String type = getArguments() != null ? getArguments().getString("type") : null ;
        if (type == null) {
            type = "";
        }
        switch (type) {
            // For the progress type, taps outside the dialog are explicitly set not to close it.
            case PROGRESS:
                getDialog().setCanceledOnTouchOutside(false);
                break;
        }

        return view;
    }

    private Dialog showAlertDialog(String message) {
        // The fragment applies its own cancelable flag to the dialog, overriding the builder's.
        setCancelable(false);
        // Only the accept button closes this dialog, since both the fragment and the builder turn
        // cancelling off.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.buttonDialogAccept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        return builder.create();
    } // end method

    private Dialog showErrorDialog(String message) {
        // The error dialog stays cancelable. The empty listener still closes it, because
        // AlertDialog buttons dismiss by default.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIconAttribute(android.R.attr.alertDialogIcon);

        return builder.create();
    } // end method

    private Dialog showLinkDialog(String message, final String link) {
        // Cancelling is off as in the alert dialog, so the user must pick one of the two buttons.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.buttonDialogAccept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                )
                .setNeutralButton(getResources().getString(R.string.buttonDownload),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the link with whatever app handles ACTION_VIEW for it,
                                // then closes the dialog.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(browserIntent);
                                dialog.dismiss();
                            }
                        }
                )
        ;
        return builder.create();
    } // end method

    private Dialog showProgressDialog() {
        // The user cannot cancel it; dismissProgressDialog closes it.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // The layout supplies the progress content; the dialog has no buttons.
        builder.setView(R.layout.progress_dialog);

        return builder.create();
    } // end method
}
