/*
 * Base account record for Student and Staff: the username and password are set only by the
 * constructor, while profile details, roles and the last login come later through setters.
 */
package in.co.ralnorel.amritacms.models;

import org.json.JSONArray;

public class User {
    private String username, password, name, mobile, email, gender, lastLogin;
    /**
     * Starts as an empty array, so hasRole returns false before setRoles is ever called.
     */
    private JSONArray roles = new JSONArray();
    /**
     * Public, unlike the other fields, because Student.setPersonalDetails assigns it directly.
     */
    public String dob;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public void setRoles(JSONArray roles) {
        this.roles = roles;
    }

    /**
     * Linear scan with an exact, case-sensitive match: with roles ["admin"], "admin" returns true
     * and "Admin" returns false.
     */
    public boolean hasRole(String role) {
        for (int i = 0; i < roles.length(); i++) {
            if (role.equals(roles.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public void setBasicDetails(String name, String mobile, String email, String gender) {
        this.name = name;
        this.mobile = mobile;
        this.email = email;
        this.gender = gender;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }
}
