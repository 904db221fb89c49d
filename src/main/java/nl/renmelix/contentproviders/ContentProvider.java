package nl.renmelix.contentproviders;

/**
 * Turns a state object, plus optional extra arguments, into display data of type T.
 */
public interface ContentProvider<C, T> {

    public T getData(C state, Object... params);

}
