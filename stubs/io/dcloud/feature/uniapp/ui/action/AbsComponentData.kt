// Stand-in for the app runtime's component description that the page hands to a component.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
