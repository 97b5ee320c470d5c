/*
 * Downloads a recipe's main image and each step image into files on external storage, then
 * rewrites the recipe's URLs to point at those local files. start does all the work synchronously
 * on the calling thread. It ensures the shared root exists with a .nomedia marker, makes a
 * per-recipe folder named by id, copies each image into a fresh temp file, and then calls the
 * listener. The recipe object is changed in place, so the listener is where callers persist it.
 * cleanRecipeImagesDir later removes that per-recipe folder on its own thread.
 */
package com.belsania.multichef.views.recipe;

import android.net.Uri;
import android.os.Environment;

import com.belsania.multichef.models.Direction;
import com.belsania.multichef.models.Recipe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RecipeImageDumper {
    /**
     * This root is shared by all recipes. Each recipe gets a subfolder named by its id, e.g.
     * ".../com.belsania.multichef/42".
     */
    public static final String IMAGE_DIR = Environment.getExternalStorageDirectory().getPath() + "/com.belsania.multichef/";
    private final Recipe recipe;
    private final OnFinishListener listener;

    public RecipeImageDumper( Recipe recipe, OnFinishListener listener ) {
        this.recipe = recipe;
        this.listener = listener;
    }

    public void start() {
        File imageDir = new File( IMAGE_DIR );
        addNoMedia( imageDir );
        // The return value of mkdirs is not checked. If the folder is missing, createTempFile
        // throws, null comes back, and the URLs stay remote.
        File dirForRecipeImages = createDirForRecipeImages();
        File imageFile = createImageFile( dirForRecipeImages );
        // If the file cannot be created or the download fails, the remote URL is kept.
        if ( imageFile != null && dumpImageUrlToFile( recipe.getImageUrl(), imageFile ) ) {
            String imageFileName = Uri.fromFile( imageFile ).toString();
            // The small and full URLs are set to the same local file, so list thumbnails and the
            // detail view both read the one downloaded image.
            recipe.setSmallImageUrl( imageFileName );
            recipe.setImageUrl( imageFileName );
        }
        List< Direction > newSteps = new ArrayList<>();
        for ( Direction direction : recipe.getDirections() ) {
            // Steps with a null or empty image URL are passed through unchanged. Each other step
            // gets its own temp file.
            if ( direction.getImageUrl() != null && !direction.getImageUrl().equals( "" ) ) {
                imageFile = createImageFile( dirForRecipeImages );
                if ( imageFile != null && dumpImageUrlToFile( direction.getImageUrl(), imageFile ) ) {
                    String imageFileName = Uri.fromFile( imageFile ).toString();
                    direction.setImageUrl( imageFileName );
                }
            }
            // Every step is added back, whether or not its download worked, so the order and count
            // of steps are preserved.
            newSteps.add( direction );
        }
        recipe.setDirections( newSteps );
        if ( this.listener != null ) {
            this.listener.onFinish();
        }
    }

    private void addNoMedia( File dir ) {
        // create root directory
        dir.mkdirs();
        // create nomedia
        File nomedia = new File( dir, ".nomedia" );
        try {
            // The .nomedia marker tells the Android media scanner to skip this tree, so the images
            // do not show up in galleries. createNewFile just returns false if the marker already
            // exists.
            nomedia.createNewFile();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    private File createDirForRecipeImages() {
        File dir = new File( IMAGE_DIR + recipe.getId() );
        dir.mkdirs();
        return dir;
    }

    private File createImageFile( File dir ) {
        File imageFile = null;
        try {
            // createTempFile inserts a random part between "img" and ".jpg", so many images in one
            // folder do not collide. On failure the exception is printed and null is returned.
            imageFile = File.createTempFile( "img", ".jpg", dir );
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return imageFile;
    }

    /**
     * Returns whether the whole image was written to the file.
     */
    private boolean dumpImageUrlToFile( String url, File file ) {
        try {
            URL imageUrl = new URL( url );
            try ( InputStream is = imageUrl.openStream();
                  OutputStream os = new FileOutputStream( file ) ) {
                byte[] b = new byte[ 10000 ];
                int length;
                // Copies in chunks of up to 10000 bytes until read returns -1 at end of stream.
                while ( ( length = is.read( b, 0, b.length ) ) >= 0 ) {
                    os.write( b, 0, length );
                }
            }
            // Reached only if the whole stream was copied and both streams closed without an
            // IOException. A malformed URL also lands in the catch, because MalformedURLException
            // is an IOException.
            return true;
        } catch ( IOException e ) {
            e.printStackTrace();
            return false;
        }
    }

    public static void cleanRecipeImagesDir( final Recipe recipe ) {
        Thread t = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File( IMAGE_DIR + recipe.getId() );
                    // listFiles returns null when the folder does not exist, for example for a
                    // recipe whose images were never dumped. In that case only the existence check
                    // below runs.
                    File[] files = dir.listFiles();
                    if ( files != null ) {
                        for ( File file : files ) {
                            if ( file.exists() ) {
                                file.delete();
                            }
                        }
                    }
                    // File.delete cannot remove a non-empty directory, so the files inside are
                    // deleted first.
                    if ( dir.exists() ) {
                        dir.delete();
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        } );
        t.start();
    }

    public interface OnFinishListener {
        void onFinish();
    }

}
