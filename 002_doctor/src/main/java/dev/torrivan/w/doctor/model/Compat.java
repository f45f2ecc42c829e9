package dev.torrivan.w.doctor.model;

import dev.torrivan.w.doctor.libs.gson.annotations.SerializedName;

/** How likely this jar survives the update, worst case wins. */
public enum Compat {
  BROKEN("BROKEN"),
  ERROR("ERROR"),
  CHECK("CHECK"),
  /**
   * Gson writes these labels instead of the constant names, matching what toString returns.
   */
  @SerializedName("LIKELY OK") LIKELY_OK("LIKELY OK"),
  @SerializedName("N/A") NA("N/A");

  private final String label;

  Compat(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
