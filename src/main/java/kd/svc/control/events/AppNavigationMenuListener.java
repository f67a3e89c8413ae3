package kd.svc.control.events;

// 应用导航菜单控件监听
public interface AppNavigationMenuListener {
    // 添加常用
    default void addFavorite(AppNavigationMenuEvent evt) {};

    // 常用区组的项目点击
    default void favoriteItemClick(AppNavigationMenuEvent evt) {};

    // 应用区组下的项目点击
    default void appItemClick(AppNavigationMenuEvent evt) {};

    // 菜单点击
    default void menuClick(AppNavigationMenuEvent evt) {};

    // 云重排序
    default void cloudOrderChange(AppNavigationMenuEvent evt) {};

    // 我的应用重排序
    default void appOrderChange(AppNavigationMenuEvent evt) {};

    // 常用应用排序
    default void favoriteOrderChange(AppNavigationMenuEvent evt) {};

}
