/*
 * Callback contract through which an implementer receives a HomeLayout.
 */
package com.eldania.ishop.activity;

import com.eldania.ishop.widget.HomeLayout;

public interface HomeInterface
{
    void setHomeLayout(HomeLayout layout);
}
