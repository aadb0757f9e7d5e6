package app;

import app.source.Source;

/**
 * FileEntry holds one of these and resolves calendar attributes through it.
 */
public class AppMain extends Source {

}
