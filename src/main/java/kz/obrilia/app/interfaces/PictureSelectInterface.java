/*
 * Two ways to supply a picture: taking a photo or choosing one.
 */
package kz.obrilia.app.interfaces;

public interface PictureSelectInterface {

    void takePhoto();

    void choosePicture();

}
