/*
 * Loading, expanding and saving each have running and error states; only loading and expanding can
 * also be cancelled.
 */
package com.galbetra.FelizCumpleSobrina;

/**
 * The state of the playlist manager's last request, kept in its preferences by name.
 */
public enum PlaylistStatus {
   UNKNOWN,
   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
}
