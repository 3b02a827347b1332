/*
 * Describes a contact and lets it travel in a Parcel. Identity rests on username alone: equals and
 * hashCode ignore contactId, email, phone and invited, so two contacts with the same username but
 * different emails count as one in a HashSet or as a HashMap key. The Parcel constructor reads the
 * five fields in the order writeToParcel writes them, with invited carried as an int.
 */
package ua.renlalix.deepmemo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact. Two users are equal when their usernames are equal.
 */
public class User implements Parcelable {
    private String username;
    private long contactId;
    private String email;
    private String phone;
    private boolean invited;

    public User() {
    }

    /**
     * Field order here must mirror writeToParcel: username, contactId, email, phone, then invited
     * as an int, where any nonzero value means true.
     */
    private User(Parcel source) {
        username = source.readString();
        contactId = source.readLong();
        email = source.readString();
        phone = source.readString();
        invited = source.readInt() != 0;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof User))
            return false;
        // Null usernames are handled on both sides, so two users with null usernames are equal,
        // and a user with a name never equals one without.
        String other = ((User) o).username;
        return username == null ? other == null : username.equals(other);
    }

    @Override
    public int hashCode() {
        // Uses the username hash, or 0 for null, so users that equals treats as the same always
        // land in the same hash bucket.
        return username == null ? 0 : username.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeLong(contactId);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeInt(invited ? 1 : 0);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        public User createFromParcel(Parcel p) {
            return new User(p);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
