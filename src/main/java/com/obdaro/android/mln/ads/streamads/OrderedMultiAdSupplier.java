/*
 * Presents several ad suppliers as one by falling back through the list until one of them yields
 * an ad.
 */
package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Asks its suppliers in list order and returns the first ad that is present.
 */
public class OrderedMultiAdSupplier implements AdSupplier {
    private final ImmutableList<AdSupplier> mSuppliers;

    public OrderedMultiAdSupplier(List<AdSupplier> suppliers) {
        // The list is copied so later changes to the caller's list cannot change the order.
        // Guava's copyOf rejects null elements.
        mSuppliers = ImmutableList.copyOf(suppliers);
    }

    @Override
    public Optional<StreamItem> get() {
        // For suppliers [A, B, C] where B fills, C is never asked. An empty list gives absent.
        for (AdSupplier supplier : mSuppliers) {
            final Optional<StreamItem> item = supplier.get();
            if (item.isPresent()) {
                return item;
            }
        }
        return Optional.absent();
    }
}
