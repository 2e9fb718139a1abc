/*
 * Adds no fields to User; only its type separates it from Student.
 */
package in.co.ralnorel.amritacms.models;

public class Staff extends User {

    public Staff(String username, String password) {
        super(username, password);
    }
}
