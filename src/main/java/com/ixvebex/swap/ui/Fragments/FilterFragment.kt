/*
 * Lets the user pick a date range and a transaction type, then hands them to ActivityFragment by
 * replacing the fragment in R.id.container. When the view is created, the date fields show six
 * months ago and today. Tapping a date field opens a picker whose callback stores a day.month.year
 * string and its Unix-second value in the shared fields. The type dialog writes a keyword into
 * type. Apply passes type, unixFrom and unixTo on, while reset and back pass nulls, so any chosen
 * filter values are dropped.
 */
package com.ixvebex.swap.ui.Fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ixvebex.swap.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class FilterFragment () : Fragment(){
    /**
     * The ctx argument is not stored. mCtx is resolved through requireContext on first read, so it
     * must not be read before the fragment is attached.
     */
    constructor(ctx: Context) : this()

    val mCtx: Context by lazy { requireContext() }

    /**
     * Maps the picker's zero-based month index to a calendar month number, e.g. index 2 gives 3.
     */
    val MONTHS = arrayOf(1,2,3,4,5,6,7,8,9,10,11,12)

    var dateFrom = ""
    var dateTo = ""

    /**
     * These stay null until the user confirms a date in a picker, and apply then passes null for
     * that bound.
     */
    var unixFrom : Long? = null
    var unixTo : Long? = null

    /**
     * Empty until a type is chosen, then one of send, receive, exchange or device.
     */
    var type = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fr_filter, container, false)

    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These starting labels are display only and are never converted into unixFrom or unixTo.
        requireView().findViewById<TextView>(R.id.from_date).setText(subtractSixMonths())
        requireView().findViewById<TextView>(R.id.to_date).setText(getCurrentDate())


        requireView().findViewById<TextView>(R.id.from_date).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                dateDialogFrom()
            }
        })

        requireView().findViewById<TextView>(R.id.to_date).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                dateDialogTo()
            }
        })

        requireView().findViewById<TextView>(R.id.type_chooser).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                chooseTypeDialog()
            }
        })

        requireView().findViewById<Button>(R.id.apply_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                openFragment(ActivityFragment(mCtx, type, unixFrom, unixTo))
            }
        })

        requireView().findViewById<Button>(R.id.reset_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Reset and back both reopen the list with every filter value null, whatever was
                // picked here.
                openFragment(ActivityFragment(mCtx, null, null, null))
            }
        })

        requireView().findViewById<ImageView>(R.id.back_butt_filter).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                openFragment(ActivityFragment(mCtx, null, null, null))
            }
        })

    }

    /**
     * Opens a picker at today's date. On confirm it builds the string without zero padding, e.g.
     * day 5 with month index 2 gives 5.3. followed by the year, then parses that string back into
     * seconds.
     */
    private fun dateDialogFrom(){
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // date picker dialog
        val picker = DatePickerDialog(
            mCtx,
            object : DatePickerDialog.OnDateSetListener{
                override fun onDateSet(
                    view: DatePicker?, year: Int, monthOfYear: Int,
                    dayOfMonth: Int
                ) {
                    dateFrom = dayOfMonth.toString() + "." + MONTHS[monthOfYear] + "." + year
                    unixFrom = convertToUnix(dateFrom)
                    requireView().findViewById<TextView>(R.id.from_date).setText(dateFrom)
                }
            }, year, month, day
        )

        // maxDate is in milliseconds, like currentTimeMillis, so days after today cannot be
        // chosen.
        picker.datePicker.maxDate = System.currentTimeMillis()
        picker.show()
    }

    /**
     * Same flow as dateDialogFrom, but it writes dateTo, unixTo and the to_date label.
     */
    private fun dateDialogTo(){

        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // date picker dialog

        val picker = DatePickerDialog(
            mCtx,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker?, year: Int, monthOfYear: Int,
                    dayOfMonth: Int
                ) {
                    dateTo = dayOfMonth.toString() + "." + MONTHS[monthOfYear] + "." + year
                    unixTo = convertToUnix(dateTo)

                    requireView().findViewById<TextView>(R.id.to_date).setText(dateTo)
                }
            },
            year,
            month,
            day
        )



        picker.datePicker.maxDate = System.currentTimeMillis()
        picker.show()

    }

    /**
     * Parses in the default time zone, so the result is local midnight of that day, in whole
     * seconds after dividing milliseconds by 1000. The unpadded picker strings still parse because
     * dd and MM accept single digits when dots separate the fields.
     */
    private fun convertToUnix(input : String): Long{
        val pattern = "dd.MM.yyyy"
        val format = SimpleDateFormat(pattern)
        val date = format.parse(input)
        Log.i("unix", (date.time / 1000L).toString())
        return date.time / 1000L
    }


    /**
     * Shows four localized labels. The chosen index sets the type_chooser text and maps 0 to send,
     * 1 to receive, 2 to exchange and 3 to device.
     */
    private fun chooseTypeDialog(){

        val typesArray = arrayOf("Sent", "Received", "Exchange")
        val typesArrayText = arrayOf(getString(R.string._sent), getString(R.string._received), getString(R.string._exchange), getString(R.string._devices))

        val builder = AlertDialog.Builder(mCtx)

        builder.setTitle(getString(R.string._choose_the_type))
            .setItems(typesArrayText, object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    requireView().findViewById<TextView>(R.id.type_chooser).setText(typesArrayText[which])
                    when(which){
                        0-> {
                            type = "send"
                        }
                        1-> {
                            type = "receive"
                        }
                        2->{
                            type = "exchange"
                        }
                        3->{
                            type = "device"
                        }
                    }
                }
            })

        val dialog = builder.create()
        dialog.show()

    }

    /**
     * Uses the same dd.MM.yyyy pattern that convertToUnix parses.
     */
    private fun getCurrentDate() : String{
        val pattern = "dd.MM.yyyy"
        val tempDate = SimpleDateFormat(pattern)
        return tempDate.format(Date())
    }

    private fun subtractSixMonths() : String{
        val calendar = Calendar.getInstance()
        // Calendar clamps the day when the target month is shorter, e.g. the 31st moved back six
        // months lands on that month's last day.
        calendar.add(Calendar.MONTH,-6)
        val sdf = SimpleDateFormat("dd.MM.yyyy")
        return sdf.format(calendar.time)

    }

    /**
     * Replaces whatever is in R.id.container, tagged with the new fragment's simple class name,
     * without adding a back stack entry. Nothing happens if the fragment has no activity.
     */
    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(
                R.id.container, fragment,
                fragment::class.java.simpleName
            )
            ?.commit()
    }

}
