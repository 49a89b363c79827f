// Stand-in for a media3 session host (R8-renamed); compile-only.
package app.replay;

import actions.ActionCallback;

import app.engine.EventRecord;

public class ReplayHost {
    public Holder holder;

    public static class Holder {
        public Provider provider;
    }

    public static class Provider {
        public Object config;
        public Events events;
        public Session session;
    }

    public static class Events {
        public void send(int what, Object value) {
        }
    }

    public static class Session {
        public Dispatcher dispatcher;

        public Object createAction(EventRecord record) {
            return null;
        }

        public void dispatch(Object action, int code, ActionCallback callback) {
        }
    }

    public static class Dispatcher {
        public Object record;
    }
}
