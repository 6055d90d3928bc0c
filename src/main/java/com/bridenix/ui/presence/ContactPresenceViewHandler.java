package com.bridenix.ui.presence;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.api.ISipService;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.utils.Sanitizer;

/**
 * Class that represent the presence view. This view shows differents presence views
 * when we are showing the contact in chat and contacts view screen.
 */
public abstract class ContactPresenceViewHandler {

    /**
     * Method called for help to update the contact presence of the view
     *
     * @param contextApp the context app where the presence will be shown
     * @param view the view where the presence will be shown
     * @param uri the contact uri for who we want to show the presence
     */
    public static void updateContactPresence(Context contextApp, View view, String uri){

        // Failures in the lookup, the queries or the view update are only printed, and the view
        // may then be left unchanged.
        try{
            ISipService service = ServiceProvider.getService();
            // With no service available the view is not touched at all.
            if(service != null){

                // The uri is sanitized before both queries, so status and last seen are looked up
                // with the same contact key.
                boolean isOnline = service.getPresenceService().getBuddyStatus(Sanitizer.sanitizeUri(uri));
                String lastSeen = service.getPresenceService().getLastSeen(Sanitizer.sanitizeUri(uri));

                updatePresenceInUi(contextApp,view,lastSeen,isOnline);

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Method called for help to update the contact presence of the view
     *
     * @param contextApp the context app where the presence will be shown
     * @param view the view where the presence will be shown
     * @param uri the contact uri for who we want to show the presence
     */
    public static void updateContactPresence(Context contextApp, View view, String uri, boolean isOnline){

        // An online contact shows no last-seen text, so the presence service is not queried.
        if(isOnline){

            updatePresenceInUi(contextApp,view,null,true);
        }
        else{
            try{
                ISipService service = ServiceProvider.getService();
                if(service != null){

                    String lastSeen = service.getPresenceService().getLastSeen(Sanitizer.sanitizeUri(uri));

                    updatePresenceInUi(contextApp,view,lastSeen,false);

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Method called for help to update the contact presence in ui
     *
     * @param contextApp the context app where the presence will be shown
     * @param view the view where the presence will be shown
     * @param lastSeen the contact last seen data
     * @param isOnline the contact presence online or offline
     */
    private static void updatePresenceInUi(Context contextApp,
                                           View view,
                                           String lastSeen,
                                           boolean isOnline){

        // The view must contain both of these ids, since findViewById returns null otherwise.
        TextView lastSeenText = (TextView) view.findViewById(R.id.contact_last_seen_text_view);

        ImageView presenceImageView = (ImageView) view.findViewById(R.id.contact_presence_image_view);;

        //First check if user is logged in
        AccountConnectivity accountConnectivity = AccountConnectivity
                .getInstance(contextApp);

        // While the user is not logged in, every contact shows offline whatever isOnline and
        // lastSeen say.
        int userState = accountConnectivity.getProfileState();

        // Profile state 1 means the user is logged in
        if(userState != AccountConnectivity.PROFILE_STATE_SIGNED_IN){

            presenceImageView.setImageResource(R.drawable.shellsafe_user_offline_copy);

            //Hide last seen data
            lastSeenText.setVisibility(View.GONE);

        }
        else{

            if(isOnline){
                //Set the contact online
                presenceImageView.setImageResource(R.drawable.shellsafe_user_online_green);

                //Hide last seen data
                lastSeenText.setVisibility(View.GONE);
            }
            else{

                // Offline with last-seen text that is null, empty or only whitespace shows plain
                // offline; any other text shows idle with that text.
                if(lastSeen == null
                        || lastSeen.trim().length() == 0){
                    presenceImageView.setImageResource(R.drawable.shellsafe_user_offline_copy);

                    //Hide last seen data
                    lastSeenText.setVisibility(View.GONE);
                }else{

                    //Set idle contact
                    presenceImageView.setImageResource(R.drawable.shellsafe_user_idle_orange);

                    //Show last seen data
                    lastSeenText.setVisibility(View.VISIBLE);
                    lastSeenText.setText(lastSeen);
                }
            }
        }
    }

}
