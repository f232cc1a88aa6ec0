package com.galbetra.FelizCumpleSobrina;

/**
 * Resource ids the views read.
 */
final class ResourceIds {
   private ResourceIds() {
   }

   static final class AttrIds {
      private AttrIds() {
      }

      static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
   }
}
