package com.eldania.ishop.simple;

/**
 * The current screens' name for StaggredDecoration (the older copies use that name): equal side
 * spacing and a bottom gap, larger under the last row.
 */
public class DefaultStaggDecoration extends StaggredDecoration {
}
