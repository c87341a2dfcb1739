// Stand-in for the Zapr SDK's user targeting info.
package com.zalteza.zapr.basesdk.model;

public class UserInfo {

    private int age;
    private String gender;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
