/*
 * Holds a name, a roll number and a present flag. Only the flag can change after construction,
 * through setPresent, which the attendance adapter calls on each tap.
 */
package in.co.ralnorel.amritacms.attendance.models;

// A student of the class whose attendance is being marked
public class Student {
    private String name, rollNo;
    private boolean present;

    public Student(String name, String rollNo, boolean present) {
        this.name = name;
        this.rollNo = rollNo;
        this.present = present;
    }

    public String getName() {
        return name;
    }

    public String getRollNo() {
        return rollNo;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }
}
