package androidx.lifecycle.ktx;

/** Wrapper class for the resources package so we can access them directly */
public final class R {
  private R() {}

  /** R.id access class. */
  public static final class id {
    private id() {}

    public static final int view_tree_lifecycle_owner = 0x7f090281;
  }
}
