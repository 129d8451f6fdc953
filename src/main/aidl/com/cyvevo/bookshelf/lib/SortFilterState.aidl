package com.cyvevo.bookshelf.lib;

parcelable SortFilterState;
