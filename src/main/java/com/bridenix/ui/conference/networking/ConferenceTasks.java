package com.bridenix.ui.conference.networking;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.httprequest.HttpRequestUtils;
import com.bridenix.httprequest.HttpRequests;
import com.bridenix.httprequest.IHttpReqCallBack;
import com.bridenix.serviceProvider.ServiceProvider;

import org.json.JSONObject;

/**
 * The conference requests to the server, under HttpRequestUtils.getConferenceRestPath() (P):
 * <ul>
 * <li>CreateConferenceTask(number, label): POST P+number, body {"label": label}</li>
 * <li>DeleteConferenceTask(number, label): DELETE P+number</li>
 * <li>AddParticipantsTask(number, JSON array of serials): POST P+number+"/participants", body the array</li>
 * <li>DeleteParticipantTask(number, serial): DELETE P+number+"/participants/"+serial</li>
 * <li>GetParticipantsStatus(number): GET P+number+"/participants", reply {"participants": [online serials]}</li>
 * </ul>
 * A reply with status 0 (HTTP 2xx) goes to onSuccess with its body, anything else to onError. The
 * reply comes back on the main thread; one request of each kind is answered at a time, since
 * replies find their task by its kind's name.
 */
public class ConferenceTasks {

    private static abstract class ConferenceTask implements IHttpReqCallBack {

        private final String callerName;

        ConferenceTask(Class<?> kind) {
            callerName = kind.getName();
        }

        public abstract void onSuccess(byte[] response);

        public abstract void onError(int errorCode, byte[] response);

        @Override
        public String getHttpCallerName() {
            return callerName;
        }

        @Override
        public void onHttpResponse(int status, byte[] data, String callerName) {
            if (status == 0) {
                onSuccess(data);
            } else {
                onError(status, data);
            }
        }

        /** The SSL provider of the running service; without one the request fails at once. */
        ISipSSLProvider provider() {
            ISipSSLProvider provider = ServiceProvider.getSSLProvider();
            if (provider == null) {
                onError(HttpRequests.HTTP_FAILURE_STATUS, null);
            }
            return provider;
        }

        static String room(String number) {
            return HttpRequestUtils.getConferenceRestPath() + number;
        }

        static String participants(String number) {
            return room(number) + "/participants";
        }
    }

    public static abstract class CreateConferenceTask extends ConferenceTask {

        public CreateConferenceTask() {
            super(CreateConferenceTask.class);
        }

        /** @param params number, label */
        public void execute(String... params) {
            ISipSSLProvider provider = provider();
            if (provider == null) {
                return;
            }
            HttpRequests.doMutualHttpsPost(this, provider, room(params[0]),
                    "{\"label\":" + JSONObject.quote(params[1]) + "}");
        }
    }

    public static abstract class DeleteConferenceTask extends ConferenceTask {

        public DeleteConferenceTask() {
            super(DeleteConferenceTask.class);
        }

        /** @param params number, label (the server knows the room by its number) */
        public void execute(String... params) {
            ISipSSLProvider provider = provider();
            if (provider != null) {
                HttpRequests.doMutualHttpsDel(this, provider, room(params[0]));
            }
        }
    }

    public static abstract class AddParticipantsTask extends ConferenceTask {

        public AddParticipantsTask() {
            super(AddParticipantsTask.class);
        }

        /** @param params number, JSON array of the participants' serials */
        public void execute(String... params) {
            ISipSSLProvider provider = provider();
            if (provider != null) {
                HttpRequests.doMutualHttpsPost(this, provider, participants(params[0]), params[1]);
            }
        }
    }

    public static abstract class DeleteParticipantTask extends ConferenceTask {

        public DeleteParticipantTask() {
            super(DeleteParticipantTask.class);
        }

        /** @param params number, the participant's serial */
        public void execute(String... params) {
            ISipSSLProvider provider = provider();
            if (provider != null) {
                HttpRequests.doMutualHttpsDel(this, provider, participants(params[0]) + "/" + params[1]);
            }
        }
    }

    public static abstract class GetParticipantsStatus extends ConferenceTask {

        public GetParticipantsStatus() {
            super(GetParticipantsStatus.class);
        }

        /** @param params number */
        public void execute(String... params) {
            ISipSSLProvider provider = provider();
            if (provider != null) {
                HttpRequests.doMutualHttpsGet(this, provider, participants(params[0]));
            }
        }
    }
}
