/*
 * Holds ten independent string fields, named for a book and its media: cover image, publisher,
 * title, sound, two audio entries, two images, a video and a youtube entry. It has no behaviour
 * beyond paired getters and setters, so callers fill it field by field and read it back later.
 */
package dto;

public class Conn_DTO {
    /**
     * No constructor is declared, so every field starts as null until its setter is called, and no
     * setter checks or trims what it stores.
     */
    private String book_img;
    private String book_publisher;
    private String book_title;
    private String book_sound;
    private String audio1;
    private String audio2;
    private String image1;
    private String image2;
    private String video;
    private String youtube;

    public String getBook_img() {
        return book_img;
    }

    public void setBook_img(String book_img) {
        this.book_img = book_img;
    }

    public String getBook_publisher() {
        return book_publisher;
    }

    public void setBook_publisher(String book_publisher) {
        this.book_publisher = book_publisher;
    }

    public String getBook_title() {
        return book_title;
    }

    public void setBook_title(String book_title) {
        this.book_title = book_title;
    }

    public String getBook_sound() {
        return book_sound;
    }

    public void setBook_sound(String book_sound) {
        this.book_sound = book_sound;
    }

    public String getAudio1() {
        return audio1;
    }

    public void setAudio1(String audio1) {
        this.audio1 = audio1;
    }

    public String getAudio2() {
        return audio2;
    }

    public void setAudio2(String audio2) {
        this.audio2 = audio2;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public String getImage2() {
        return image2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }
}
