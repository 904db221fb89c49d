/*
 * Lets a caller ask whether another page of data is available.
 */
package nl.renmelix.contentproviders;

public interface Pagination {
    public boolean hasNext();
}
