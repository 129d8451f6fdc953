package com.cyvevo.books.sync;

parcelable Sync;
