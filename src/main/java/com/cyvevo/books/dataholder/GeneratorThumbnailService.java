package com.cyvevo.books.dataholder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Renders book covers in its own process (":generator_thumbs"), so that a book that crashes the
 * renderer does not take the library down.
 */
public class GeneratorThumbnailService extends Service {

    private final JniThumbnailGenerator mGenerator = new JniThumbnailGenerator();

    private final GeneratorThumbnail.Stub mBinder = new GeneratorThumbnail.Stub() {

        @Override
        public byte[] generate(String bookPath, int thumbWidth, int thumbHeight) {
            return mGenerator.generate(bookPath, thumbWidth, thumbHeight);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mGenerator.release();
        super.onDestroy();
    }
}
