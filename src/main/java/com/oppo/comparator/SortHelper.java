/*
 * Turns an order constant into one of the shared comparators and sorts a list in place with it.
 * Each order value selects a fixed static comparator. The overload taking lastMode also stores
 * that mode before returning: into ExtensionComparatorGenerator for FILE_TYPE_ORDER, or into
 * SizeComparatorGeneratorReverse for FILE_SIZE_SUMDIR_REVERSE_ORDER. Those fields persist, so a
 * later sort through the other overload still uses the mode stored last.
 */
package com.oppo.comparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortHelper {

	/**
	 * Each forward order is even and its reverse is the next odd value; a lastMode of 9 is the
	 * value the comparators test to put directories newest first.
	 */
	public static final int FILE_NAME_ORDER = 0;
	public static final int FILE_NAME_REVERSE_ORDER = 1;

	public static final int FILE_TYPE_ORDER = 2;
	public static final int FILE_TYPE_REVERSE_ORDER = 3;

	public static final int FILE_SIZE_ORDER = 4;
	public static final int FILE_SIZE_REVERSE_ORDER = 5;

    public static final int FILE_SIZE_SUMDIR_ORDER = 6;
    public static final int FILE_SIZE_SUMDIR_REVERSE_ORDER = 7;

    public static final int FILE_TIME_ORDER = 8;
    public static final int FILE_TIME_REVERSE_ORDER = 9;

	/**
	 * Lists only the forward (even) order codes, one per sort key.
	 */
	public static final int[] FILE_ORDER_INDEX_ARRAY = {FILE_NAME_ORDER,FILE_TYPE_ORDER,FILE_SIZE_ORDER,FILE_SIZE_SUMDIR_ORDER,FILE_TIME_ORDER};

	/**
	 * Accepts FileWrapper lists because the comparators take any File. An order code matching no
	 * case yields null, and Collections.sort then falls back to File's natural path ordering.
	 */
	public static void sortFiles(ArrayList<FileWrapper> files, int order) {
		Collections.sort(files, getComparator(order));
	}



	public static void sortFiles(ArrayList<File> files, final int order, int lastMode) {
		Collections.sort(files, getComparator(order, lastMode));
	}

	private static Comparator<File> getComparator(final int order, int lastMode) {
		Comparator<File> comparator = null;
		switch (order) {
		case FILE_NAME_ORDER:
			comparator = NameComparatorGenerator.COMPARATOR;
			break;
		case FILE_NAME_REVERSE_ORDER:
			comparator = NameComparatorGenerator.REVERSE_COMPARATOR;
			break;
		case FILE_TYPE_ORDER:
			// Must run before the sort, since the comparator reads the static mode during each
			// comparison.
			ExtensionComparatorGenerator.setLastSortMode(lastMode);
			comparator = ExtensionComparatorGenerator.COMPARATOR;
			break;
		case FILE_TYPE_REVERSE_ORDER:
			comparator = ExtensionComparatorGenerator.REVERSE_COMPARATOR;
			break;
		case FILE_SIZE_ORDER:
			comparator = SizeComparatorGenerator.COMPARATOR;
			break;
		case FILE_SIZE_REVERSE_ORDER:
			comparator = SizeComparatorGenerator.REVERSE_COMPARATOR;
			break;
		case FILE_SIZE_SUMDIR_ORDER:
			comparator = SizeComparatorGenerator.SUMDIR_COMPARATOR;
			break;
    	// Uses SizeComparatorGeneratorReverse rather than the summing comparator, so directory
    	// contents are not summed in this order.
    	case FILE_SIZE_SUMDIR_REVERSE_ORDER:
            SizeComparatorGeneratorReverse.setLastSortMode(lastMode);
            comparator = SizeComparatorGeneratorReverse.REVERSE_COMPARATOR;
			break;
        case FILE_TIME_ORDER:
            comparator = LastModifiedComparatorGenerator.COMPARATOR;
            break;
        case FILE_TIME_REVERSE_ORDER:
            comparator = LastModifiedComparatorGenerator.REVERSE_COMPARATOR;
            break;
		}
		return comparator;
	}

	private static Comparator<File> getComparator(final int order) {
		Comparator<File> comparator = null;
		switch (order) {
		case FILE_NAME_ORDER:
			comparator = NameComparatorGenerator.COMPARATOR;
			break;
		case FILE_NAME_REVERSE_ORDER:
			comparator = NameComparatorGenerator.REVERSE_COMPARATOR;
			break;
		case FILE_TYPE_ORDER:
			comparator = ExtensionComparatorGenerator.COMPARATOR;
			break;
		case FILE_TYPE_REVERSE_ORDER:
			comparator = ExtensionComparatorGenerator.REVERSE_COMPARATOR;
			break;
		case FILE_SIZE_ORDER:
			comparator = SizeComparatorGenerator.COMPARATOR;
			break;
		case FILE_SIZE_REVERSE_ORDER:
			comparator = SizeComparatorGenerator.REVERSE_COMPARATOR;
			break;
		case FILE_SIZE_SUMDIR_ORDER:
			comparator = SizeComparatorGenerator.SUMDIR_COMPARATOR;
			break;
		case FILE_SIZE_SUMDIR_REVERSE_ORDER:
			comparator = SizeComparatorGeneratorReverse.REVERSE_COMPARATOR;
			break;
		case FILE_TIME_ORDER:
			comparator = LastModifiedComparatorGenerator.COMPARATOR;
			break;
		case FILE_TIME_REVERSE_ORDER:
			comparator = LastModifiedComparatorGenerator.REVERSE_COMPARATOR;
			break;
		}
		return comparator;
	}
}
