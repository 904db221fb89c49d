/*
 * Typed access to a raw result map from an update call, with defaults for missing keys. It also
 * defines an exception that carries such a result and reports its message translated through the
 * common i18n data.
 */
package nl.renmelix.data;

import java.util.Map;

public class UpdateResult {
    private Map result;

    public UpdateResult(Map map) {
        this.result = map;
    }

    public int n() {
        // A missing n counts as 0; any numeric type is accepted.
        Number n = (Number) result.get("n");
        return n == null ? 0 : n.intValue();
    }

    public boolean isNew() {
        Number isNew = (Number) result.get("new");
        // True only when new is numerically 1, so a parsed 1.0 also counts.
        return isNew != null && isNew.intValue() == 1;
    }

    public String upsertedId() {
        return (String) result.get("upsertedId");
    }
    
    public String pid() {
    	return (String) result.get("pid");
    }
    
    public String mid() {
    	return (String) result.get("mid");
    }
    
    public String url() {
        // A url value that is not a string gives null instead of a ClassCastException.
        Object url =result.get("url");
    	return url instanceof String ? (String) url : null;
    }

    public Object value() {
        return result.get("value");
    }

    public boolean hasMessage() {
        return result.get("message") instanceof String;
    }
    public String message() {
        Object o = result.get("message");
        return o instanceof  String ?  (String) o : null;
    }

    public String localizedErrorMessage() {
        // Passes the raw message, which may be null, to the i18n translate.
        return CommonDataManager.getInstance().i18n().translate(message());
    }

    public static class UpdateResultException extends Exception {
        private UpdateResult updateResult;
        public UpdateResultException (Throwable e, UpdateResult updateResult) {
            super(e);
            this.updateResult = updateResult;
        }

        public UpdateResult getUpdateResult() {
            return updateResult;
        }

        @Override
        public String getLocalizedMessage() {
            return this.updateResult.localizedErrorMessage();
        }

        @Override
        public String getMessage() {
            return this.updateResult.localizedErrorMessage();
        }
    }
}
