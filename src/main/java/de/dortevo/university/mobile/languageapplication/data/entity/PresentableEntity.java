package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * 这个接口里没有任何方法，只用作标记接口。
 */
@SuppressWarnings("unused")
public interface PresentableEntity extends DataEntity {
}
